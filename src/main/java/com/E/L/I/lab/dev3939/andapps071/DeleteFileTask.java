package com.E.L.I.lab.dev3939.andapps071;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them went.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told the result: true when no existing file failed to delete.
     */
    public interface ResultListener {
        void onResult(boolean deleted);
    }

    private final ResultListener listener;

    public DeleteFileTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths at all the result is true.
        boolean deleted = true;
        for (String path : paths) {
            // Null and empty paths are skipped and do not count as failures.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // A file that is already gone counts as deleted.
                if (file.exists() && !file.delete()) {
                    deleted = false;
                }
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The listener may be null; the files are still deleted.
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
