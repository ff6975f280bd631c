/*
 * Holds a stream's counters as public, writable ints that are filled in after construction, plus a
 * title that never changes. One shared empty instance signals missing data.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

/**
 * A live stream's status as its server's status page reports it. status is non-zero while the stream
 * is on the air.
 */
final class TrackResult {
    /**
     * Shared by every empty() caller, so a write to its public fields would show up in all of
     * them.
     */
    private static final TrackResult EMPTY = new TrackResult("");

    public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
    private final String songTitle;

    TrackResult(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The one result that stands for "no status data"; callers compare it by reference. */
    static TrackResult empty() {
        return EMPTY;
    }

    /** The song on the air, never null. */
    String getSongTitle() {
        return songTitle;
    }
}
