/*
 * Fallback that removes dialog 3 and shows dialog 2 with only the AudioItem's title and url,
 * leaving artist, album, genre and comment empty.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class Audio204035$18 implements Runnable {
    final Audio204035 outer;
    final AudioItem item;

    Audio204035$18(Audio204035 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);

        // Unlike the listener in Audio204035$17, this calls access$5300 before filling the info
        // fields rather than after.
        Audio204035.access$5100(outer);
        Audio204035.access$5300(outer);

        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoUrl = item.url;

        Audio204035.access$4900(outer);

        outer.infoReady = true;
        outer.showDialog(2);
    }
}
