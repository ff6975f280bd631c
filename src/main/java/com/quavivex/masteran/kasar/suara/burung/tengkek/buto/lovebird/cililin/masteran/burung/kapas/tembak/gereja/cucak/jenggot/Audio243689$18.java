package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class Audio243689$18 implements Runnable
{
	final Audio243689 audio;
	final AudioItem item;
	
	Audio243689$18(final Audio243689 audio, final AudioItem item)
	{
		super();
		this.audio = audio;
		this.item = item;
	}
	
	@Override
    public final void run()
    {
    	// Used when no track info is available. Artist, album, genre and comment are always blank
    	// here, and the notification is cancelled before the fields are set.
    	this.audio.removeDialog(3);
    	this.audio.releasePlayers();
        this.audio.cancelNotificationIfNeeded();
        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = this.item.description;
        this.audio.setVolume();
        this.audio.trackInfoShowing = true;
        this.audio.showDialog(2);
    }
}
