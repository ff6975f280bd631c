/*
 * When track info arrives, removes dialog 3, frees the old player resources, sets the item's path
 * and duration and the title, artist and album (empty when info is null), starts playback, records
 * the artist–album mapping and shows dialog 2.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class Audio243781$17 implements TrackInfoListener {
	
	final Audio243781 audio;
	final AudioItem item;
	
	Audio243781$17(final Audio243781 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {		
		audio.removeDialog(3);
		audio.doCleanupPlayerResources();
		
		audio.filePath = item.path;
		if (trackInfo != null) {
			audio.title = trackInfo.title;
			audio.artist = trackInfo.artist;
			audio.album = trackInfo.album;			
		}
		else {
			audio.title = "";
			audio.artist = "";
			audio.album = "";
		}
		audio.genre = "";
		audio.duration = item.duration;
		audio.playAudio();
		audio.hasInfo = true;
		audio.addArtistAlbumMapping();
		audio.showDialog(2);
	}

}
