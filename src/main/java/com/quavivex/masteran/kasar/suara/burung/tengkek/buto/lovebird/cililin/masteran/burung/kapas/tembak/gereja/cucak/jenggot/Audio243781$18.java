/*
 * Starts playback like the track-info callback but with no metadata: title, artist, album and
 * genre are blank, and addArtistAlbumMapping runs before the new path and fields are set.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class Audio243781$18 implements Runnable {
	
	final Audio243781 audio;
	final AudioItem item;
	
	Audio243781$18(Audio243781 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.doCleanupPlayerResources();
		audio.addArtistAlbumMapping();
		audio.filePath = item.path;
		audio.title = "";
		audio.artist = "";
		audio.album = "";
		audio.genre = "";
		audio.duration = item.duration;
		audio.playAudio();
		audio.hasInfo = true;
		audio.showDialog(2);
	}
}
