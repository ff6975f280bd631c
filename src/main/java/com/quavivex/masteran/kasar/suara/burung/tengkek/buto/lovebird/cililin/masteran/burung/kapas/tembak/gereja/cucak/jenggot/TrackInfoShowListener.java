/*
 * Listener that turns received TrackInfo into the owner's track-info dialog. It removes dialog 3
 * and cancels pending track-info work, then fills the title and description from the item and the
 * artist, album and year from the result. Finally it pushes the texts, refreshes the view and
 * opens dialog 2.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class TrackInfoShowListener implements TrackInfoListener
{
    final Audio203842 owner;
    final AudioItem item;

    TrackInfoShowListener(Audio203842 owner, AudioItem item)
    {

        this.owner = owner;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Audio203842.cancelTrackInfo(owner);

        owner.trackInfoTitle = item.title;
        // A null trackInfo still shows the dialog, with artist, album and year set to empty
        // strings rather than null.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        Audio203842.setTrackInfoTexts(owner);
        owner.showingTrackInfo = true;
        Audio203842.updateTrackInfoView(owner);
        owner.showDialog(2);
    }
}
