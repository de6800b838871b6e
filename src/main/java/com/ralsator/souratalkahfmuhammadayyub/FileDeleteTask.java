/*
 * Deletes each given path on a background thread and keeps going after a failure. The main-thread
 * callback gets true only when every delete succeeded, so an empty list of paths reports true.
 */
package com.ralsator.souratalkahfmuhammadayyub;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean successful);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean successful = true;
        for (String path : paths) {
            // File.delete returns false for a path that does not exist, so a missing file counts
            // as a failure.
            if (!new File(path).delete()) {
                successful = false;
            }
        }
        return successful;
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        callback.onResult(successful);
    }
}
