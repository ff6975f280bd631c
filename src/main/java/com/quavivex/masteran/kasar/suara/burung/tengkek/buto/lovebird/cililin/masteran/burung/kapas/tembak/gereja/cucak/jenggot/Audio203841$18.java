/*
 * Fallback that opens dialog 2 for an item using only its title and location, and blanks every
 * other track field.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class Audio203841$18 implements Runnable {
	final Audio203841 outer;
	final AudioItem item;

	Audio203841$18(Audio203841 audio203841, AudioItem audioitem) {
		outer = audio203841;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio203841.access$5100(outer);
		Audio203841.access$5300(outer);
		// No info object exists on this path, so artist, album, genre and comment are always
		// cleared, unlike in the listener that receives fetched info.
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackLocation = item.location;
		Audio203841.access$4900(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
