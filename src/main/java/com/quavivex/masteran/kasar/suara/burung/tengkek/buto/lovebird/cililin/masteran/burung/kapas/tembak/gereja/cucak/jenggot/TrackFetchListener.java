/*
 * Passes the outcome of a track fetch for one audio item back to Audio243778: a result goes to
 * onTrackFetched with the item, while an error only stores its message in fetchErrorMessage.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class TrackFetchListener implements Fetcher.Listener {
	
	final Audio243778 audio;
	
	final AudioItem item;
	
	TrackFetchListener(Audio243778 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult result) {
		this.audio.onTrackFetched(this.item, result);
	}
	
	@Override
	public final void onError(String message, int errorCode) {
		// Any other code is dropped, leaving fetchErrorMessage as it was.
		switch (errorCode) {
		// Only these error codes keep their message.
		case -3:
		case -1:
			this.audio.fetchErrorMessage = message;
			break;
		}
	}
}
