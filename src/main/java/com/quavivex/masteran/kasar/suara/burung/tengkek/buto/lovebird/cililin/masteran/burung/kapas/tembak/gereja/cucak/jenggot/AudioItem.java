/*
 * A playlist track that can cross process boundaries as a Parcelable. Identity for matches/areSame
 * is uri, source and title only. Source.of turns a type string into the enum, and the helper
 * checks tell callers how to handle the track (asset, cacheable file, shareable URL).
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is (uri), what kind of source it is, and what to show for it.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of track, named by the strings of a screen's track-types array ("asset", "file", "stream",
     * "playlist").
     */
    public enum Source {
        /** A file in the APK's assets, under the playlist's folder. */
        ASSET,
        /** A remote file at a URL. */
        FILE,
        /** A live stream at a URL. */
        STREAM,
        /** A playlist file (M3U) at a URL, expanded into the tracks it lists. */
        PLAYLIST;

        public boolean isLive() {
            return this == STREAM;
        }

        static Source of(String type) {
            // Surrounding spaces and case are ignored, so " Stream " gives STREAM. An unknown word
            // throws IllegalArgumentException.
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    public String uri;
    public Source source;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String uri, Source source, String title, String description) {
        this.uri = uri;
        this.source = source;
        this.title = title;
        this.description = description;
    }

    /**
     * @return a placeholder that stands for "no item" and matches no track
     */
    public static AudioItem empty() {
        // Empty uri and title with the ASSET source. It matches only another item built the same
        // way.
        return new AudioItem("", Source.ASSET, "", "");
    }

    /**
     * Null-safe: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    /**
     * @return true if other is the same track (same uri, kind and title)
     */
    public boolean matches(AudioItem other) {
        // The description, album, artist and year are not compared. For example, two items with
        // the same uri, source and title but different descriptions still match.
        return other != null && eq(uri, other.uri) && source == other.source && eq(title, other.title);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * @return true if the track is a remote file that can be downloaded into the cache
     */
    public boolean isCacheable() {
        return source == Source.FILE;
    }

    /**
     * @return true if the uri means something to others (a URL, not an asset name)
     */
    public boolean shouldShareUri() {
        return !isAsset() && uri != null && uri.length() > 0;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        // The source is written by name and read back with valueOf, so source must be set before
        // parcelling.
        out.writeString(source.name());
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in writeToParcel's order. The constructor takes the first four, and
            // album, artist and year are set after it.
            AudioItem item = new AudioItem(in.readString(), Source.valueOf(in.readString()),
                                           in.readString(), in.readString());
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
