package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

/**
 * Passes the stream info resolved for an audio item back to the activity,
 * and remembers the text of error statuses.
 */
final class AudioSourceCallback implements Fetcher.Listener {
	final AudioItem item;

	AudioSourceCallback (Audio203836 audio203836, AudioItem audioItem) {
		owner = audio203836;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(TrackResult streamInfo) {
		// Forwards the info together with the item this callback was created for.
		owner.showTrackInfo(this.item, streamInfo);
	}
	final Audio203836 owner;

	@Override
	public final void onStatus(String statusText, int statusType) {
		// Only status types -3 and -1 store their text in lastStatusHtml. All other types are
		// dropped.
		switch (statusType) {
			// only these status types keep their text
			case -3:
			case -1:
				owner.lastStatusHtml = statusText;
				break;
			default:
				break;
		}
	}
}
