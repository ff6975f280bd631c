/*
 * Fills the activity's track-info fields when track info arrives, then shows dialog 2: title and
 * url always come from the stored AudioItem, while artist, album and genre come from trackInfo, or
 * are empty when it is null.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class Audio204035$17 implements TrackInfoListener {
    final Audio204035 outer;
    final AudioItem item;

    Audio204035$17(Audio204035 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio204035.access$5100(outer);

        outer.infoTitle = item.title;
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoGenre = trackInfo.genre;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoUrl = item.url;

        // access$4900 runs after every info field is set, and infoReady is true before
        // showDialog(2).
        Audio204035.access$4900(outer);

        outer.infoReady = true;
        Audio204035.access$5300(outer);
        outer.showDialog(2);
    }
}
