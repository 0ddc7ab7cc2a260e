/*
 * Runs File.delete off the main thread and passes its boolean result to the callback in
 * onPostExecute, on the main thread.
 */
package com.talvebex.app;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file in the background and reports whether it is gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onComplete(boolean deleted);
    }

    private final Callback callback;

    FileDeleteTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; a missing file gives false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
