/*
 * Runs a delete off the main thread: execute takes the path, doInBackground deletes it, and
 * onPostExecute passes the outcome to the callback.
 */
package com.belvotor.laguwannaonelengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file on a background thread and tells the callback on the main thread whether the
 * file is gone.
 */
class FileDeleter extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. A missing file counts as deleted; a non-empty directory
        // does not.
        File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
