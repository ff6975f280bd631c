/*
 * Fetcher listener tied to one Audio243781 and AudioItem: a track result is passed along with the
 * item to submitTrackInfoRequest, and an error only updates errorMessage, for codes -3 and -1.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class Audio243781$16 implements
		Fetcher.Listener {
	
	final Audio243781 audio;
	final AudioItem item;
	
	Audio243781$16(final Audio243781 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackResult(TrackResult trackResult) {		
		audio.submitTrackInfoRequest(item, trackResult);
	}

	@Override
	public final void onError(final String message, final int code) {
		// only these two error codes keep the message
		switch (code) {
		case -3:
		case -1:
			audio.errorMessage = message;
			break;
		default:
			break;
		}
	}
}
