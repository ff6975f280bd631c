/*
 * An in-memory audio cache keyed by remote URI. Every setter goes through item(), which creates an
 * entry on first use. Only status changes are reported to the single listener. Reads never add
 * entries: an unknown URI yields a placeholder item. writeTo/readFrom and writeToParcel/CREATOR
 * are matching pairs that must keep the same field order.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache held in memory: a URI to CacheItem map that tells its listener of each status
 * set. It travels between AudioCacheService, AudioCacheSaver and AudioCacheLoader as a Parcelable,
 * and is stored on disk by writeTo and readFrom.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * A shared instance with no entries; any setter called on it would add entries for every
     * holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * The map is wrapped so that single calls are thread-safe. Iteration still needs an explicit
     * lock on items, as writeTo and writeToParcel take. LinkedHashMap keeps insertion order, so
     * saved files list entries in the order they were first touched.
     */
    final Map<String, CacheItem> items = Collections.synchronizedMap(new LinkedHashMap<String, CacheItem>());
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * The whole get-or-create step runs under the lock, so two threads asking for the same new URI
     * get one shared item. Every setter uses this method, so setting any field on an unknown URI
     * adds an entry for it.
     */
    private CacheItem item(String from) {
        synchronized (items) {
            CacheItem item = items.get(from);
            if (item == null) {
                item = new CacheItem();
                items.put(from, item);
            }
            return item;
        }
    }

    @Override
    public CacheItem getItem(String from) {
        // Unlike item(), this does not store the placeholder from CacheItem.empty() for a missing
        // URI, so contains stays false for it.
        CacheItem item = items.get(from);
        return item != null ? item : CacheItem.empty();
    }

    /** Downloads go to the app's own folder on shared storage, or to internal storage when there is none. */
    @Override
    public String getDirectory() {
        Context context = NetworkUtils.context;
        // With no context there is no folder, and the empty string is returned; createPath then
        // yields a bare file name.
        if (context == null) {
            return "";
        }
        File base = context.getExternalFilesDir(null);
        // For example, with shared storage present the result is the external files folder plus
        // "/audio_cache". Without it, the result is the internal files folder plus "/audio_cache".
        return new File(base != null ? base : context.getFilesDir(), "audio_cache").getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String from, int progress) {
        item(from).progress = progress;
    }

    @Override
    public void setProgressStatus(String from, int progress, CacheItem.CacheState status) {
        item(from).progress = progress;
        setStatus(from, status);
    }

    @Override
    public void setStatus(String from, CacheItem.CacheState status) {
        item(from).state = status;
        // The listener is copied to a local first, so a concurrent setListener(null) between the
        // check and the call cannot cause a NullPointerException.
        StatusListener listener = this.listener;
        if (listener != null) {
            listener.onStatusChanged(from, status);
        }
    }

    @Override
    public void setPath(String from, String path) {
        item(from).path = path;
    }

    @Override
    public void setDownloaded(String from, boolean downloaded) {
        item(from).downloaded = downloaded;
    }

    @Override
    public boolean contains(String key) {
        // True for any entry, including one that is still downloading or failed; isCached also
        // requires downloaded to be set.
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String from) {
        CacheItem item = items.get(from);
        return item != null && item.downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String from) {
        return getItem(from).state;
    }

    @Override
    public String getPath(String from) {
        return getItem(from).path;
    }

    @Override
    public String getDisplayName(String from) {
        String name = Uri.parse(from).getLastPathSegment();
        return name != null ? name : from;
    }

    /** A file in the cache directory named after the URI's last segment, made unique by the URI's hash. */
    @Override
    public String createPath(String from) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes "_", so "my
        // song!.mp3" becomes "my_song_.mp3". The hex hash of the full URI is prefixed, which keeps
        // two URIs ending in the same name apart.
        String name = getDisplayName(from).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(from.hashCode()) + "_" + name).getPath();
    }

    void writeTo(DataOutputStream out) throws IOException {
        synchronized (items) {
            // The layout is the entry count, then for each entry: key, path, downloaded, state
            // name and progress. readFrom reads fields in exactly this order.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap cache = new AudioCacheMap();
        // The loop counts down from the stored count, so a count of zero or below yields an empty
        // map.
        for (int i = in.readInt(); i > 0; i--) {
            // item() adds the key; a key repeated in the file reuses the same item, and its later
            // values win.
            CacheItem item = cache.item(in.readUTF());
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            // valueOf throws IllegalArgumentException for a name the enum does not know;
            // AudioCacheLoader catches it.
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return cache;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        synchronized (items) {
            dest.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                dest.writeString(entry.getKey());
                dest.writeString(item.path);
                // The boolean is stored as an int, 1 or 0, and CREATOR reads any non-zero value as
                // true.
                dest.writeInt(item.downloaded ? 1 : 0);
                dest.writeString(item.state.name());
                dest.writeInt(item.progress);
            }
        }
    }

    /**
     * Rebuilds the map by reading fields in the same order writeToParcel writes them. Unknown
     * state names throw the same way they do in readFrom.
     */
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap cache = new AudioCacheMap();
            for (int i = source.readInt(); i > 0; i--) {
                CacheItem item = cache.item(source.readString());
                item.path = source.readString();
                item.downloaded = source.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(source.readString());
                item.progress = source.readInt();
            }
            return cache;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
