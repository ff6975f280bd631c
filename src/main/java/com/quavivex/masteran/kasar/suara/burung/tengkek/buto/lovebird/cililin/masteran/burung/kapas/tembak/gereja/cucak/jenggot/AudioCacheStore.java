/*
 * The contract for the audio cache: setters record a remote file's download progress, status,
 * local path and downloaded flag under its URI, and getters read them back. A single
 * StatusListener hears status changes.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

/**
 * The audio cache as its users see it: one CacheItem per remote URI, keyed by that URI.
 */
public interface AudioCacheStore {
    /**
     * In AudioCacheMap this is called from setStatus, and so from setProgressStatus too, but not
     * from setProgress alone.
     */
    interface StatusListener {
        void onStatusChanged(String from, CacheItem.CacheState status);
    }

    CacheItem getItem(String from);

    String getDirectory();

    void setListener(StatusListener listener);

    void setProgress(String from, int progress);

    void setProgressStatus(String from, int progress, CacheItem.CacheState status);

    void setStatus(String from, CacheItem.CacheState status);

    void setPath(String from, String path);

    void setDownloaded(String from, boolean downloaded);

    boolean contains(String key);

    /**
     * Stricter than contains: an entry must exist and be marked downloaded.
     */
    boolean isCached(String from);

    CacheItem.CacheState getStatus(String from);

    String getPath(String from);

    String getDisplayName(String from);

    String createPath(String from);
}
