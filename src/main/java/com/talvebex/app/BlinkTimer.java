/*
 * Repeats one callback at a fixed half-second spacing: task runs the callback and reposts itself,
 * and stop ends the chain by clearing running and removing the queued post.
 */
package com.talvebex.app;

import android.os.Handler;

/**
 * Runs a callback every interval milliseconds on the creating thread while running. Starting is
 * done by the caller: post task with postDelayed and set running.
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable callback) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    callback.run();
                    // Posting after the callback measures each delay from the end of the previous
                    // run.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
