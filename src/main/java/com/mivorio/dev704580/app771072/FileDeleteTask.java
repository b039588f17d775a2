/*
 * Deletes the given paths on an AsyncTask worker thread. One combined result goes to the callback
 * on the main thread.
 */
package com.mivorio.dev704580.app771072;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * A file that is already missing counts as deleted; null or empty paths are skipped.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // A failed delete does not stop the loop, so the remaining files are still tried
                // and the result is false.
                if (file.exists() && !file.delete()) {
                    success = false;
                }
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback is allowed; the deletion still happens, but no one is told the result.
        if (callback != null) {
            callback.onDeleteResult(success);
        }
    }
}
