/*
 * Once track info arrives, this listener removes dialog 3, fills the outer object's track fields
 * from the item and the info, marks the info as shown, and then opens dialog 2.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class Audio203841$17 implements TrackInfoListener {
	final Audio203841 outer;
	final AudioItem item;

	Audio203841$17(Audio203841 audio203841, AudioItem audioitem) {
		outer = audio203841;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		Audio203841.access$5100(outer);
		outer.trackTitle = item.title;
		// A null result still opens the dialog, with artist, album and genre set to empty strings
		// so no values remain from an earlier track.
		if (trackinfo != null) {
			outer.trackArtist = trackinfo.artist;
			outer.trackAlbum = trackinfo.album;
			outer.trackGenre = trackinfo.genre;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackLocation = item.location;
		Audio203841.access$4900(outer);
		outer.trackInfoShown = true;
		Audio203841.access$5300(outer);
		outer.showDialog(2);
	}
}
