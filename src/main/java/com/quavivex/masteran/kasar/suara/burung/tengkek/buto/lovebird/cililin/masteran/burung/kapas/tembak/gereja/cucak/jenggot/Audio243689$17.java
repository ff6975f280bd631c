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
		// Clears dialog 3 and ends the lookup before filling the info fields and showing dialog
		// 2. A null trackInfo blanks artist, album and year instead of keeping the previous
		// track's values.
		audio.removeDialog(3);
		this.audio.trackInfoLoader = null;
		this.audio.pendingItem = null;
		this.audio.trackInfoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}
