/*
 * Receives the fetched TrackInfo for one item, copies it into the owner's track-info fields and
 * shows dialog 2 after closing dialog 3. Title and description always come from the item, and
 * artist, album and year come from the result.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

/**
 * Fills the track info fields of the activity with the fetched result and
 * shows the track info dialog.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;

	TrackInfoCallback (Audio203836 audio203836, AudioItem audioItem) {
		owner = audio203836;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		owner.removeDialog (3);
        owner.finishTrackInfoLookup ();
        owner.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year instead of keeping the previous item's
        // values.
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.updateTrackInfoViews ();
        owner.showingTrackInfo = true;
        owner.releaseTrackInfoLookup ();
        owner.showDialog (2);
	}
	final Audio203836 owner;
}
