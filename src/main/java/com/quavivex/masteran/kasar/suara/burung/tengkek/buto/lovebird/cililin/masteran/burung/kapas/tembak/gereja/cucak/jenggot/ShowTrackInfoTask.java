/*
 * Runnable that shows an item's track info using only the item's own title and description. It
 * removes dialog 3, cancels pending track-info work and blanks the artist, album, year and
 * shoutcast fields. It then pushes the texts, marks the info as showing and opens dialog 2.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class ShowTrackInfoTask implements Runnable
{
    final Audio203842 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio203842 owner, AudioItem item)
    {

        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio203842.cancelTrackInfo(owner);

        Audio203842.updateTrackInfoView(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        Audio203842.setTrackInfoTexts(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
