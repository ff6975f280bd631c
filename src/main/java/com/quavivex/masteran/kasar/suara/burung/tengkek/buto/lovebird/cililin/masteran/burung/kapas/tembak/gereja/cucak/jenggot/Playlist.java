/*
 * Keeps the tracks in one list in insertion order, and every index-based method maps through
 * track(), which uses the order array only in SHUFFLE mode. The current track is stored as a
 * position in that list, and getCurrentIndex searches for it, so neither a mode switch nor a
 * reshuffle has to update it. The nested builders fill a new Playlist through create():
 * PlaylistBuilder from resource arrays, PlaylistExpander by fetching M3U files, and PlaylistFile
 * from saved JSON, which it also writes.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a shuffle mode and a repeat mode. In SHUFFLE mode the
 * indexes follow a shuffled order of the tracks; in SEQUENTIAL mode they follow the original order.
 * The current track is kept as a track, so it stays current when the mode changes.
 */
public class Playlist {

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the playlist moves on: MANUAL (the user asked), COMPLETED (the track ended). */
    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum ExpandMode { AUTOMATIC }

    /** Track type of an entry that PlaylistExpander replaces with the tracks its playlist file lists. */
    static final String TYPE_PLAYLIST = "playlist";

    public String id;
    public String name;
    /** Asset folder: an asset track opens as folder + "/" + uri. */
    public String folder;
    /**
     * After a switch to SHUFFLE, track() builds an order on the next index lookup if none of the
     * right length exists.
     */
    public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Last state of the audio service that held this playlist; screens save its name. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    // Playlist metadata, carried over by the PlaylistManagers when they expand a playlist.
    public String annotation, artwork, author, baseUrl, category, cover, coverImage, creator, description,
            filter, groupKey, image, imageResources, info, language, link, location, orientation, owner,
            sortKey, sortOrder, source, sourceFlag, sourceName, sourceType, thumbnail, updated, version;

    /**
     * Never reordered; shuffling changes only order, so the positions held in current and order
     * stay valid.
     */
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    /** Shuffled order: order[index] is a position in tracks. Made on first use in SHUFFLE mode. */
    private int[] order;
    /** Position of the current track in tracks, -1 if none. */
    private int current = -1;

    /**
     * @return true if the track types hold an entry that a PlaylistManager must expand
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        // Only the first min(types, files) entries count, so a type with no file beside it is
        // ignored; e.g. 3 types and 2 files check just the first two types. Types are trimmed
        // before the comparison.
        int count = Math.min(types.length, resources.getStringArray(filesResId).length);
        for (int i = 0; i < count; i++) {
            if (TYPE_PLAYLIST.equals(types[i].trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a playlist is compared with the service's; playlists hold no state that needs
     * resetting for that.
     */
    public static void reset() {
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    /**
     * Maps a visible index to a position in tracks: unchanged in SEQUENTIAL mode, order[index] in
     * SHUFFLE mode. The order is rebuilt when it is missing or its length no longer matches the
     * list, and the rebuild reshuffles with the current track first.
     */
    private int track(int index) {
        if (shuffleMode != PlaylistMode.SHUFFLE) {
            return index;
        }
        if (order == null || order.length != tracks.size()) {
            shuffle();
        }
        return order[index];
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? tracks.get(track(index)) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Searches the visible indexes for the one that maps to current, so in SHUFFLE mode the answer
     * depends on the order; e.g. with order {2,0,1} and current 0 it returns 1.
     */
    public int getCurrentIndex() {
        for (int i = 0; current >= 0 && i < tracks.size(); i++) {
            if (track(i) == current) {
                return i;
            }
        }
        return -1;
    }

    public void setCurrentIndex(int index) {
        // An invalid index clears the current track to -1 instead of keeping the old one.
        current = isValidIndex(index) ? track(index) : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 guard keeps 'no current track' from matching when getCurrentIndex also returns
        // -1.
        return index != -1 && index == getCurrentIndex();
    }

    public AudioItem getCurrentItem() {
        return current >= 0 ? tracks.get(current) : null;
    }

    /**
     * @return index of the first track that matches item, -1 if none
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // Compares in visible order, so the returned index can be passed to getItem and
            // setCurrentIndex in either mode.
            if (getItem(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return index of the first track with this uri, -1 if none
     */
    public int indexOf(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (getUri(i).equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new shuffled order with the current track first, so the rest all come after it.
     */
    public void shuffle() {
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < tracks.size(); i++) {
            if (i != current) {
                positions.add(i);
            }
        }
        // With no current track, every position is shuffled. E.g. with 4 tracks and current 2,
        // positions {0,1,3} might shuffle to {3,0,1}, and the order becomes {2,3,0,1}, so
        // getCurrentIndex then returns 0.
        Collections.shuffle(positions);
        if (current >= 0) {
            positions.add(0, current);
        }
        order = new int[positions.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = positions.get(i);
        }
    }

    /**
     * Moves to the next track. A completed track repeats in ONE_TRACK mode; past the last track the
     * playlist wraps to the first in ALL_TRACKS mode and otherwise stays on the last.
     * @return true if it moved, or stayed on purpose to repeat a track
     */
    public boolean advance(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        // Returning true without moving lets the caller replay the same track; a MANUAL advance
        // skips this check and moves on even in ONE_TRACK mode.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && current >= 0) {
            return true;
        }
        // With no current track, getCurrentIndex is -1, so the first visible track is chosen. E.g.
        // with 3 tracks and current at visible index 2, index 3 wraps to 0 in ALL_TRACKS mode;
        // otherwise false is returned and current stays.
        int index = getCurrentIndex() + 1;
        if (index >= tracks.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = 0;
        }
        setCurrentIndex(index);
        return true;
    }

    /**
     * Moves to the previous track; before the first it wraps to the last in ALL_TRACKS mode and
     * otherwise stays on the first.
     */
    public void previous() {
        if (tracks.isEmpty()) {
            return;
        }
        // With no current track the index is -2, so it takes the wrap branch: the last track in
        // ALL_TRACKS mode, otherwise the first.
        int index = getCurrentIndex() - 1;
        if (index < 0) {
            index = repeatMode == RepeatMode.ALL_TRACKS ? tracks.size() - 1 : 0;
        }
        setCurrentIndex(index);
    }

    /**
     * @return true if other lists the same tracks in the same order
     */
    public boolean hasSameOrder(Playlist other) {
        // Compares visible order on both sides, so the same tracks under different shuffle orders
        // or modes can differ.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!getItem(i).matches(other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if o is this very playlist object
     */
    public boolean matches(Object o) {
        return o == this;
    }

    /**
     * @return true if other is the same playlist (same id), maybe another object or version of it
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Builds one AudioItem per file. Titles and descriptions that are shorter than files give ""
     * for the rest, but types needs an entry for every file.
     */
    private static void readTracks(List<AudioItem> list, String[] files, String[] titles,
                                  String[] descriptions, String[] types) {
        for (int i = 0; i < files.length; i++) {
            list.add(new AudioItem(files[i], AudioItem.Source.of(types[i]),
                                   i < titles.length ? titles[i] : "",
                                   i < descriptions.length ? descriptions[i] : ""));
        }
    }

    /**
     * Starts with the first track current, when there is one, and with folder equal to id; callers
     * overwrite fields after this. The entries are copied into the playlist's own list, so later
     * changes to the passed list do not reach it.
     */
    private static Playlist create(String id, String name, List<AudioItem> tracks) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        playlist.name = name;
        playlist.folder = id;
        playlist.tracks.addAll(tracks);
        playlist.current = tracks.isEmpty() ? -1 : 0;
        return playlist;
    }

    /**
     * Builds a playlist on the activity side, from a screen's resource arrays. Its path is the
     * playlist's id and its asset folder.
     */
    public static class PlaylistBuilder {
        public String path;
        public String ownerClassName;
        public ExpandMode expandMode;
        public PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            readTracks(tracks, resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                      resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
            return this;
        }

        public Playlist build() {
            // The path serves as id, name and folder alike.
            Playlist playlist = create(path, path, tracks);
            // The modes are set after create, so a SHUFFLE playlist builds its order lazily, on
            // the first index lookup.
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Builds a playlist on a PlaylistManager's worker thread: each entry of type "playlist" is a
     * playlist file (M3U) at a URL, fetched over HTTP and replaced by the tracks it lists. An entry
     * "#EXTINF:-1,..." marks a live stream.
     */
    public static class PlaylistExpander {
        public String annotation, artwork, author, baseUrl, category, cover, coverImage, creator, description,
                filter, groupKey, image, imageResources, info, language, link, location, orientation, owner,
                sortKey, sortOrder, source, sourceFlag, sourceName, sourceType, thumbnail, updated, version;

        private final String id;
        private final String name;
        private String[] files, titles, descriptions, types;
        /**
         * Volatile, so a cancel() from another thread is seen by the loops in build and fetch, and
         * the status getters can be polled from other threads.
         */
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = trackTypes;
            return this;
        }

        /**
         * @return the expanded playlist, or null if it was cancelled or a playlist file could not be
         * fetched
         */
        public Playlist build() {
            // Setting started before any work makes isPending false from here on, even if build
            // later returns null.
            started = true;
            running = true;
            try {
                List<AudioItem> entries = new ArrayList<AudioItem>();
                readTracks(entries, files, titles, descriptions, types);
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                for (AudioItem entry : entries) {
                    // Cancellation is checked between entries and once more after the loop, so a
                    // cancel during the last fetch still yields null rather than a half-expanded
                    // playlist.
                    if (cancelled) {
                        return null;
                    }
                    // A playlist entry is replaced in place by every track its file lists; e.g.
                    // entries [A, P, B], where P lists X and Y, give [A, X, Y, B].
                    if (entry.source == AudioItem.Source.PLAYLIST) {
                        fetch(entry, tracks);
                    } else {
                        tracks.add(entry);
                    }
                }
                if (cancelled) {
                    return null;
                }
                // The expanded playlist starts with its first track current and keeps the default
                // modes; the metadata is copied field by field.
                Playlist p = create(id, name, tracks);
                p.annotation = annotation; p.artwork = artwork; p.author = author; p.baseUrl = baseUrl;
                p.category = category; p.cover = cover; p.coverImage = coverImage; p.creator = creator;
                p.description = description; p.filter = filter; p.groupKey = groupKey; p.image = image;
                p.imageResources = imageResources; p.info = info; p.language = language; p.link = link;
                p.location = location; p.orientation = orientation; p.owner = owner; p.sortKey = sortKey;
                p.sortOrder = sortOrder; p.source = source; p.sourceFlag = sourceFlag;
                p.sourceName = sourceName; p.sourceType = sourceType; p.thumbnail = thumbnail;
                p.updated = updated; p.version = version;
                return p;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                running = false;
            }
        }

        private void fetch(AudioItem entry, List<AudioItem> tracks) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(entry.uri).openConnection();
            // Allows 15 s for connecting and 15 s for each read, so a stalled server fails the
            // expansion instead of blocking the worker.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + entry.uri);
                }
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                String title = null;
                boolean live = false;
                // A cancel stops reading at the next line; tracks already added stay in the list,
                // but build then returns null.
                for (String line = in.readLine(); line != null && !cancelled; line = in.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The duration follows "#EXTINF:", and a negative one marks a live stream;
                        // e.g. "#EXTINF:-1,Radio One" gives live true and the title "Radio One",
                        // while "#EXTINF:215,Song" gives live false and the title "Song".
                        live = line.substring(8).trim().startsWith("-");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        tracks.add(new AudioItem(new URL(connection.getURL(), line).toString(),
                                                 live ? AudioItem.Source.STREAM : AudioItem.Source.FILE,
                                                 title != null ? title : entry.title, entry.description));
                        // The #EXTINF title and live flag apply only to the next path line; then
                        // they reset.
                        title = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // A cancel before build also makes build return null at once, because of the check
            // after the entry loop.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Stores one playlist as JSON in the app's files, with the time it was saved.
     */
    public static class PlaylistFile {
        public enum CancelMode { NONE, CANCEL }

        /**
         * Any value other than NONE counts as cancelled; it is volatile so the read loop in load
         * sees a change made from another thread.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the loaded playlist was saved, ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;
        private volatile boolean started;
        private volatile boolean running;
        /**
         * Set when the content is not a valid playlist; a missing file throws from load instead.
         */
        private boolean failed;

        /** For loading. */
        public PlaylistFile() {
        }

        /** For saving playlist. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; hasFailed() tells if its content was no playlist.
         * @throws java.io.FileNotFoundException if there is no such file
         */
        public void load(Context context, String file) throws IOException {
            started = true;
            running = true;
            try {
                InputStream in = new FileInputStream(context.getFileStreamPath(file));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled load leaves json and the playlist unset and failed false, so
                // toPlaylist then returns null.
                if (isCancelled()) {
                    return;
                }
                // Decoding all the bytes at once after reading keeps a multi-byte character that
                // is split across two chunks intact.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A missing timestamp throws JSONException and marks the load failed before any
                // playlist is built.
                timestamp = json.getLong("timestamp");
                toPlaylist(context);
            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
        }

        /**
         * @return the loaded playlist, or null if none was loaded
         */
        public Playlist toPlaylist(Context context) {
            // Builds at most once, and later calls return the cached playlist; a playlist given to
            // the saving constructor is returned as it is.
            if (playlist == null && json != null) {
                try {
                    Playlist p = create(json.getString("id"), json.getString("name"), new ArrayList<AudioItem>());
                    p.folder = json.optString("folder", p.id);
                    // valueOf throws IllegalArgumentException for an unknown mode or source name;
                    // the catch below turns it into failed.
                    p.shuffleMode = PlaylistMode.valueOf(json.getString("shuffleMode"));
                    p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                    JSONArray tracks = json.getJSONArray("tracks");
                    for (int i = 0; i < tracks.length(); i++) {
                        JSONObject t = tracks.getJSONObject(i);
                        AudioItem item = new AudioItem(t.getString("uri"), AudioItem.Source.valueOf(t.getString("source")),
                                                       t.optString("title"), t.optString("description"));
                        // Missing album, artist and year stay null, unlike title and description,
                        // which take optString's default.
                        item.album = t.optString("album", null);
                        item.artist = t.optString("artist", null);
                        item.year = t.optString("year", null);
                        p.tracks.add(item);
                    }
                    JSONArray order = json.optJSONArray("order");
                    // A saved order is used only if its length matches the track count; otherwise
                    // order stays null and track() reshuffles on first use in SHUFFLE mode.
                    if (order != null && order.length() == p.tracks.size()) {
                        p.order = new int[order.length()];
                        for (int i = 0; i < order.length(); i++) {
                            p.order[i] = order.getInt(i);
                        }
                    }
                    p.current = json.getInt("current");
                    // Assigned only after every field has parsed, so a failure anywhere leaves
                    // playlist null and the method returns null.
                    playlist = p;
                } catch (JSONException | IllegalArgumentException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                    failed = true;
                }
            }
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void save(Context context, String file) throws IOException {
            started = true;
            running = true;
            try {
                Playlist p = playlist;
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", p.id);
                json.put("name", p.name);
                json.put("folder", p.folder);
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("repeatMode", p.repeatMode.name());
                // current and order are saved as positions in the unshuffled list, so load
                // restores the same current track and shuffle order.
                json.put("current", p.current);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : p.tracks) {
                    // JSONObject.put with a null value removes the key, so a null album, artist or
                    // year is left out of the file and load reads it back as null.
                    tracks.put(new JSONObject().put("uri", item.uri).put("source", item.source.name())
                            .put("title", item.title).put("description", item.description)
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                json.put("tracks", tracks);
                // order is left out when no shuffle order exists yet, and load then leaves it
                // null.
                if (p.order != null) {
                    JSONArray order = new JSONArray();
                    for (int position : p.order) {
                        order.put(position);
                    }
                    json.put("order", order);
                }
                FileOutputStream out = new FileOutputStream(context.getFileStreamPath(file));
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException, so callers handle a single failure
                // type; unlike load, save never sets failed.
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        public boolean isCancelled() {
            return cancelMode != CancelMode.NONE;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isPending() {
            return !started;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
