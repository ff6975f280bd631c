/*
 * Reads a track's tags off the main thread with MediaMetadataRetriever and hands a TrackInfo, or
 * null on failure, to the listener in onPostExecute. The retriever is released in every case,
 * after TrackInfo has copied the tags out of it.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track by its path or URL (params[0]).
 */
final class StreamTrackInfoTask extends TrackInfoLoader<TrackInfo> {
    private final TrackInfoListener listener;

    StreamTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        // params[0] must be a String path or URL. The cast happens before the try block.
        String path = (String) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The one-argument form takes a file path; a URL goes through the form with headers.
            if (path.contains("://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
