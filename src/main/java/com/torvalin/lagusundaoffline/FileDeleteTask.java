/*
 * Deletes only the first path given. deleteAll empties folders depth first, and its boolean
 * reaches the callback on the main thread through onPostExecute.
 */
package com.torvalin.lagusundaoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file, or a folder with all it holds, off the main thread and reports on the main
 * thread whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return deleteAll(new File(paths[0]));
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onComplete(success);
    }

    private static boolean deleteAll(File file) {
        // listFiles returns null for a plain file, so recursion stops there. A child that fails to
        // delete leaves its folder non-empty, so the top delete, and with it the result, fail too.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        return file.delete();
    }
}
