/*
 * doInBackground deletes every given path and returns true only if each delete succeeded;
 * onPostExecute then passes that flag to the listener, if one was given.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener on the main thread whether all went.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onResult(boolean result);
    }

    private final DeleteListener listener;

    public DeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The non-short-circuit &= keeps deleting the remaining paths after one fails; with no
            // paths the result stays true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (listener != null) {
            listener.onResult(result);
        }
    }
}
