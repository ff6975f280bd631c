/*
 * Forwards a Fetcher's results for one track to an Audio243689 screen. The status result goes to
 * showTrackInfo together with the item it was fetched for. Some status messages are kept on the
 * screen's lastBadHtml field.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

// Receives the results of fetching track information.
final class StreamInfoListener implements Fetcher.Listener
{
	final  Audio243689 audio;
	final AudioItem item;

	StreamInfoListener(final Audio243689 audio, final AudioItem audioItem)
	{
		super();
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onStreamInfo(final TrackResult trackResult)
	{
		// item is passed along so the screen can match the result to the track it asked about.
		audio.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onStatus(final String s, final int i)
	{
		// Only message codes -3 and -1 are kept, as the latest fetch message. All other codes are
		// dropped.
		switch (i)
		{
			default:
				break;
			case -3:
			case -1:
				audio.lastBadHtml = s;
				break;
		}
	}
}
