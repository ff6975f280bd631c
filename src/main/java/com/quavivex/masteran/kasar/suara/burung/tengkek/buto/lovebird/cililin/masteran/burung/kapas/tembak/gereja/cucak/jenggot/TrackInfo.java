/*
 * Copies four tags out of a MediaMetadataRetriever when constructed, so the retriever can be
 * released right afterwards. The fields never change after that.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags; a tag the track lacks is null.
 */
final class TrackInfo {
    public final String title, artist, album, year;

    /** Reads the tags of the source the retriever was set to. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
