/*
 * Holds one playlist track and carries it between components as a Parcelable. TrackType records
 * how the track is handled: parse turns a type name into a constant and falls back on the URL's
 * scheme, and the predicates combine type and scheme. Two tracks count as the same when their URL
 * and title match. writeToParcel and CREATOR must read and write the same fields in the same
 * order.
 */
package com.mivorio.dev704580.app771072;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file (relative to the playlist's folder) or an http(s) URL.
 */
class AudioItem implements Parcelable {
    /**
     * A single shared instance returned by every empty() call: an asset with empty url, title and
     * description, and null artist, album and year.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    /**
     * An asset path relative to the playlist folder, or a remote URL; isRemote decides which by
     * its scheme prefix alone.
     */
    String url;
    String title;
    String description;
    /**
     * Artist, album and year are left null by the constructor and are parcelled as they stand.
     */
    String artist;
    String album;
    String year;
    TrackType type;

    /**
     * The values of the track-types string arrays.
     */
    enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * "asset", "file", "stream" or "playlist", in any case; anything else is a file when the
         * URL is remote, else an asset.
         */
        static TrackType parse(String name, String url) {
            if (name != null) {
                for (TrackType t : values()) {
                    // The name is trimmed and its case ignored, so " Stream " gives STREAM.
                    if (t.name().equalsIgnoreCase(name.trim())) {
                        return t;
                    }
                }
            }
            return isRemote(url) ? FILE : ASSET;
        }
    }

    AudioItem(String url, String title, String description, TrackType type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    boolean isRemote() {
        return isRemote(url);
    }

    private static boolean isRemote(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * A remote file that can be kept in the cache; live streams and playlists cannot.
     */
    boolean isDownloadable() {
        // An ASSET whose URL is remote is not downloadable either, because the type must be FILE.
        return isRemote() && (type == TrackType.FILE);
    }

    boolean isSameAs(AudioItem other) {
        // Only url and title are compared; description, artist, album, year and type are ignored.
        // A null field matches only another null field.
        return (other != null) && equal(url, other.url) && equal(title, other.title);
    }

    static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Returns false when a is null; a null b is handled by isSameAs.
        return (a != null) && a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Only the constant's name is written, and createFromParcel restores it with valueOf, so
        // renaming a constant breaks parcels that hold the old name.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is read last, so it starts as null and is assigned after the other strings
            // have been read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
