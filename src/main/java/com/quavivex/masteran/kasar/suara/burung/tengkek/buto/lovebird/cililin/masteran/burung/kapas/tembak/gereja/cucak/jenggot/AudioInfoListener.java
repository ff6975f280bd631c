/*
 * Connects the two callback interfaces a lookup may report through to four hooks that subclasses
 * implement. Stream results are passed to onSuccess as they are, and tag results are stored on the
 * screen first.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import java.lang.ref.WeakReference;

/**
 * Base of Audio203841's track-info listeners (P: what the task reads, R: the result shown). It holds the
 * screen weakly and the item asked about. A live stream's status (Fetcher) and a track's tags (the tag
 * tasks) both end in onSuccess; the tags reach the screen's trackInfoTags, which its track-info dialog
 * shows, so the tag result is null. A status page that failed (codes -1 and -3) is remembered through
 * setLastBadHtml.
 */
abstract class AudioInfoListener<P, R> implements Fetcher.Listener, TrackInfoListener {
    /**
     * The screen is held weakly, so a lookup still running does not keep a closed screen alive;
     * getActivity can therefore return null.
     */
    private final WeakReference<Audio203841> activity;
    private final AudioItem item;

    AudioInfoListener(Audio203841 activity, AudioItem item) {
        this.activity = new WeakReference<Audio203841>(activity);
        this.item = item;
    }

    Audio203841 getActivity() {
        return activity.get();
    }

    AudioItem getItem() {
        return item;
    }

    protected abstract boolean isNewBadHtml();

    protected abstract void setLastBadHtml(String html);

    protected abstract void onSuccess(R result);

    protected abstract void onFail();

    @Override
    @SuppressWarnings("unchecked")
    public void onStreamInfo(TrackResult info) {
        // The cast is unchecked. A subclass whose R is not compatible with TrackResult fails only
        // where it uses the result.
        onSuccess((R) info);
    }

    @Override
    public void onStatus(String url, int code) {
        // Only codes -1 and -3 are recorded; any other status code is ignored here.
        if (code == -1 || code == -3) {
            setLastBadHtml(url);
        }
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        // If the screen is gone the tags are dropped, but onSuccess still runs. Subclasses must
        // therefore cope with getActivity() returning null.
        Audio203841 screen = activity.get();
        if (screen != null) {
            screen.trackInfoTags = info;
        }
        onSuccess(null);
    }
}
