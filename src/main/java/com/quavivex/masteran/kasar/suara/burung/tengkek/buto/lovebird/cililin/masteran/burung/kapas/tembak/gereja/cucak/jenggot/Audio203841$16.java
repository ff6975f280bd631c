/*
 * Callback that binds one fetch to one item, forwarding the fetched stream info to the outer
 * object and keeping some status messages there.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class Audio203841$16 implements InfoFetchTask.Callback {
	final Audio203841 outer;
	final AudioItem item;

	Audio203841$16(Audio203841 audio203841, AudioItem audioitem) {
		outer = audio203841;
		item = audioitem;
	}

	@Override
	public final void onInfoFetched(StreamInfo streaminfo) {
		Audio203841.access$3100(outer, item, streaminfo);
	}

	@Override
	public final void onStatus(String s, int i) {
		// Codes -1 and -3 store the message in statusMessage; any other code leaves it unchanged.
		switch (i) {
		case -1:
		case -3:
			outer.statusMessage = s;
			break;
		default:
			break;
		}
	}
}
