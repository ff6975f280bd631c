/*
 * A mutable record read and written field by field; a new item starts in state NONE, not
 * downloaded, with an empty path and progress 0.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

/**
 * One entry of the audio cache: the state of a remote track and the local file it is downloaded to.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    String path = "";
    int progress;

    /** A fresh item for a URI the cache does not hold. */
    static CacheItem empty() {
        // Each call returns a separate object, so callers can change its fields freely.
        return new CacheItem();
    }
}
