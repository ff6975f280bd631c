/*
 * Run for one item, it closes dialog 3, finishes and releases the owner's track-info lookup, fills
 * the owner's track-info fields from the item alone, refreshes the views and shows dialog 2.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class PrepareTrackRunnable implements Runnable {
	final Audio203836 owner;
	final AudioItem item;

	@Override
	public final void run() {
		owner.removeDialog (3);
        owner.finishTrackInfoLookup ();
        owner.releaseTrackInfoLookup ();
        owner.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are set to empty strings so values left by an earlier
        // lookup are not shown for this item.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.updateTrackInfoViews ();
        owner.showingTrackInfo = true;
        owner.showDialog (2);
	}

	/**
	 *
	 * @param audio203836
	 * @param audioItem
	 */
	PrepareTrackRunnable (Audio203836 audio203836, AudioItem audioItem) {
		owner = audio203836;
		item = audioItem;
	}
}
