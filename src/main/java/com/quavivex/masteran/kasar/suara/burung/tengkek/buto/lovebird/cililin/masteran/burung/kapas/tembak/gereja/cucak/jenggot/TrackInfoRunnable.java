/*
 * Shows dialog 2 for one item without fetched details: it removes dialog 3 and the current prompt,
 * sets the title and description from the item, and blanks artist, album, year and comment before
 * refreshing the dialog.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class TrackInfoRunnable implements Runnable
{
    final Audio243778 audio;

    final AudioItem item;

    TrackInfoRunnable(Audio243778 context, AudioItem audioItem)
    {
        audio = context;
        item = audioItem;
    }

    @Override
	public final void run()
    {
        audio.removeDialog(3);
        audio.removeCurrentPrompt();
        // Unlike TrackInfoDialogListener, prepareTrackInfo runs here before the fields are set.
        audio.prepareTrackInfo();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoDialog();
        audio.trackInfoRequested = true;
        audio.showDialog(2);
    }
}
