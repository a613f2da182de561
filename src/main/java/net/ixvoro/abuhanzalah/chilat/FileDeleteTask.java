/*
 * Runs File.delete on paths[0] in the background and passes the result to its DeleteCallback on
 * the main thread.
 */
package net.ixvoro.abuhanzalah.chilat;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and tells the callback whether it is gone.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected final Boolean doInBackground(String... paths) {
        // False both when deletion fails and when no file exists at the path.
        return Boolean.valueOf(new File(paths[0]).delete());
    }

    @Override
    protected final void onPostExecute(Boolean deleted) {
        callback.onDeleted(deleted.booleanValue());
    }
}
