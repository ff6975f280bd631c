/*
 * A background task that reads an asset's metadata tags into a TrackInfo and hands the result to a
 * TrackInfoListener when done. The result is null when the asset could not be read.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its AssetFileDescriptor (params[0]), then closes the descriptor.
 */
final class AssetTrackInfoTask extends TrackInfoLoader<TrackInfo> {
    private final TrackInfoListener listener;

    AssetTrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... params) {
        AssetFileDescriptor afd = (AssetFileDescriptor) params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor points into the packed
            // APK, so the whole file behind the descriptor is not the track.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The retriever throws a RuntimeException for data it cannot read; returning null
            // tells the listener that no tags were found.
            return null;
        } finally {
            // The finally block runs on success and on failure alike, so the retriever and the
            // asset descriptor are released either way.
            try {
                retriever.release();
                afd.close();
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
