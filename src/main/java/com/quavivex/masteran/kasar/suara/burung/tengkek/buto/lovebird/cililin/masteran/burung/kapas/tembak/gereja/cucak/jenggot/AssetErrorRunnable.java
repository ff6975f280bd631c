/*
 * A Runnable that opens the track-info dialog for an item using only the item's own title and
 * description. It removes dialog 3 and drops the pending loader and item on the Audio243689
 * screen. It then fills that screen's track-info fields and shows dialog 2.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class AssetErrorRunnable implements Runnable
{
	final Audio243689 audio;
	final AudioItem item;
	
	AssetErrorRunnable(final Audio243689 audio, final AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
    public final void run()
    {
    	// Used when no track info is available. Artist, album, year and Shoutcast are always blank
    	// here, and the lookup ends before the fields are set.
    	this.audio.removeDialog(3);
    	this.audio.trackInfoLoader = null;
        this.audio.pendingItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // The scroll position is reset so the dialog opens at its top, and showingTrackInfo is set
        // before showDialog(2) so the flag is already true when the dialog is created.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
