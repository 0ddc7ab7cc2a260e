/*
 * Turns a millisecond count into minutes and seconds, adding hours only when there is at least
 * one.
 */
package com.talvebex.app;

/**
 * Formats a player position or duration given in milliseconds.
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    // Example: 65000 gives "1:05" and 3725000 gives "1:02:05". Negative values count as 0.
    static String format(int millis) {
        // Integer division drops the remainder, so 1999 gives "0:01".
        final int totalSeconds = Math.max(millis, 0) / 1000;
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds / 60) % 60;
        final int seconds = totalSeconds % 60;
        // The leading field is not padded, so 5000 gives "0:05"; only the fields after it get two
        // digits.
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format("%d:%02d", minutes, seconds);
    }
}
