/*
 * An immutable track record that is passed between components as a Parcelable. matches and areSame
 * compare only uri, type, title and description; artist, album and year are carried along but
 * never compared. The type and uri together decide isAsset, hasWebUri and isDownloadable.
 */
package com.garsavio.rhomairama;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: where it is (uri), what it is (type) and what it is called.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of entry a playlist's track_types array names: a file in the app's assets (under
     * the playlist's folder), a file at a web address, a live stream, and a podcast feed whose
     * items become tracks when the playlist is expanded.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, FEED;

        public boolean isLiveStream() {
            // Only STREAM counts as live; FEED does not.
            return this == STREAM;
        }
    }

    /**
     * Because uri is "", hasWebUri and isDownloadable are false for this item, and its artist,
     * album and year are null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE, null, null, null);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    public final String artist;
    public final String album;
    public final String year;

    AudioItem(String uri, String title, String description, TrackType type, String artist, String album, String year) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The one item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null, or both are the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // areSame(null, null) is true, while areSame(x, null) is false because matches rejects
        // null.
        return (a == null) ? (b == null) : a.matches(b);
    }

    /** The same track: the same address, type, title and description. */
    public boolean matches(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so two items with null titles can still
        // match. A difference in artist, album or year never prevents a match.
        return (other != null)
                && TextUtils.equals(uri, other.uri)
                && (type == other.type)
                && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A file at a web address, which can be downloaded into the cache. */
    public boolean isDownloadable() {
        // A STREAM at an http address is not downloadable, and neither is a FILE whose uri lacks
        // the web prefix.
        return (type == TrackType.FILE) && hasWebUri();
    }

    public boolean hasWebUri() {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type travels by its enum name, so the valueOf call in CREATOR needs a constant with
        // the same name.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, which keeps these seven reads in the order
            // writeToParcel wrote them. Reordering either side would swap fields.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
