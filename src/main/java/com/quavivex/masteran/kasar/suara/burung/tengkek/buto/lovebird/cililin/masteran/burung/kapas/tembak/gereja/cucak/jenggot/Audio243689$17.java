package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class Audio243689$17 implements TrackInfoListener
{
	final Audio243689 audio;
	final AudioItem item;

	Audio243689$17(final Audio243689 audio, final AudioItem audioItem)
	{
		super();
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		// Clears dialog 3 and releases players before filling the info fields and showing dialog
		// 2. A null trackInfo blanks artist, album and genre instead of keeping the previous
		// track's values.
		audio.removeDialog(3);
		this.audio.releasePlayers();
		this.audio.infoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.audio.infoArtist = trackInfo.artist;
			this.audio.infoAlbum = trackInfo.album;
			this.audio.infoGenre = trackInfo.genre;
		}
		else
		{
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoGenre = "";
		}
		this.audio.infoComment = "";
		this.audio.infoDescription = this.item.description;
		this.audio.setVolume();
		this.audio.trackInfoShowing = true;
		this.audio.cancelNotificationIfNeeded();
		this.audio.showDialog(2);
	}
}
