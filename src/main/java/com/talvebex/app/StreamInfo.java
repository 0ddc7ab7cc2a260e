/*
 * Carries one result from a TrackInfoTask to its listener. The task that fills it sets the fields
 * directly, and any field it does not set stays 0.
 */
package com.talvebex.app;

/**
 * What a track info task found: the stream server's status and figures and the song title.
 * empty() is the one value for "nothing found", compared by reference.
 */
final class StreamInfo {
    /**
     * One instance is shared by every caller of empty(), so writing to its fields would change it
     * for all of them.
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    void setSongTitle(String songTitle) {
        // A null title is stored as an empty string, so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }
}
