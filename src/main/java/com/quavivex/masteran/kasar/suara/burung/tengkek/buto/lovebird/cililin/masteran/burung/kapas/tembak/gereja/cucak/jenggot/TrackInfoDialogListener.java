/*
 * Handles fetched track info for one item: it removes dialog 3 and the current prompt, takes the
 * title and description from the item, and takes artist, album and year from the TrackInfo,
 * blanking them when it is null. It then clears the comment, refreshes the track info dialog and
 * shows dialog 2.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class TrackInfoDialogListener implements TrackInfoListener {

	final Audio243778 audio;
	
	final AudioItem item;
	
	TrackInfoDialogListener(Audio243778 context, AudioItem item) {
		this.audio = context;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.audio.removeDialog(3);
		this.audio.removeCurrentPrompt();
		this.audio.trackTitle = this.item.title;
		if (trackInfo != null) {
			this.audio.trackArtist = trackInfo.artist;
			this.audio.trackAlbum = trackInfo.album;
			this.audio.trackYear = trackInfo.year;
		} else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		}
		this.audio.trackComment = "";
		this.audio.trackDescription = this.item.description;
		// The fields are assigned first, so the refresh sees the new values.
		this.audio.updateTrackInfoDialog();
		this.audio.trackInfoRequested = true;
		this.audio.prepareTrackInfo();
		this.audio.showDialog(2);
	}
}
