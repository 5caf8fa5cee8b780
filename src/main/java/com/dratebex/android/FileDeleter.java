/*
 * Only paths[0] is deleted; the result is false when the file is missing or cannot be deleted. The
 * callback must be non-null, since onPostExecute calls it unchecked.
 */
package com.dratebex.android;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a path off the main thread and gives the result to its callback on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
