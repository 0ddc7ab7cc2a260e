/*
 * Subclasses supply doInBackground for their own Params type. This base holds only the listener,
 * which AsyncTask calls on the main thread with the result.
 */
package com.talvebex.app;

import android.os.AsyncTask;

/**
 * Finds a track's info in the background and hands it to the listener, unless cancelled.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {

    interface Listener {
        void onInfo(StreamInfo info);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        listener.onInfo(info);
    }
}
