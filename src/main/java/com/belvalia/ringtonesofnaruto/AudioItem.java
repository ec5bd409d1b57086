/*
 * Describes one playable track and how the app treats it. The Type tells files, streams and
 * expandable sources apart, and the helpers combine it with whether the uri is an http(s) URL.
 * Identity is uri plus type, so title and tags may differ between equal items. Items travel
 * between components as Parcelables, whose write and read order must stay in step.
 */
package com.belvalia.ringtonesofnaruto;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.util.Locale;

/**
 * One track of a Playlist. The uri is a path relative to the playlist's asset folder, or a URL.
 * The type comes from a token of a screen's track_types array (see Type).
 */
public class AudioItem implements Parcelable {

    /** What a track is, from its track_types token (the lower-case name, e.g. "asset"). */
    public enum Type {
        /** An audio file in the app's assets, under the playlist's folder. */
        ASSET,
        /** An audio file at a URL. */
        FILE,
        /** A live stream at a URL. */
        STREAM,
        /** A remote playlist (m3u or pls) at a URL, expanded into its tracks. */
        PLAYLIST,
        /** A podcast feed (RSS) at a URL, expanded into its episodes. */
        FEED;

        public boolean isStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PLAYLIST || this == FEED;
        }

        /** The type of a track_types token; an unknown or empty token is an asset. */
        public static Type fromToken(String token) {
            // Example: " Stream " is trimmed and matches STREAM case-insensitively, while "mp3" or
            // null fall through to ASSET.
            if (token != null) {
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(token.trim())) {
                        return type;
                    }
                }
            }
            return ASSET;
        }

        public String token() {
            // Locale.US keeps the lower-casing the same whatever the device locale.
            return name().toLowerCase(Locale.US);
        }
    }

    /**
     * One shared instance returned by empty(), so no new object is made per call.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        // Null arguments become "" or ASSET, so a freshly built item has no null fields.
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : Type.ASSET;
        artist = "";
        album = "";
        year = "";
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** Both null, or the same track (see isSameAs). */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b covers both null. A null a with b set gives false, and a set a with b null fails
        // inside isSameAs.
        return a == b || (a != null && a.isSameAs(b));
    }

    /** The same track: the same uri and type. */
    public boolean isSameAs(AudioItem other) {
        // TextUtils.equals also treats two null uris as equal.
        return other != null && type == other.type && TextUtils.equals(uri, other.uri);
    }

    public boolean isWebUri() {
        // URLUtil.isNetworkUrl is true only for http and https URLs.
        return URLUtil.isNetworkUrl(uri);
    }

    public boolean isAsset() {
        // An ASSET whose uri is an http(s) URL is not treated as an asset.
        return type == Type.ASSET && !isWebUri();
    }

    /** A remote file that can be downloaded into the offline cache. */
    public boolean isCacheable() {
        // Only FILE items qualify; streams, playlists and feeds are never cacheable, even with a
        // web URL.
        return type == Type.FILE && isWebUri();
    }

    @Override
    public String toString() {
        // Returns the title, so a plain toString of the item shows it.
        return title;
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
        // The type goes out by name and comes back with valueOf; the write order must match the
        // read order in createFromParcel exactly.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    /**
     * Android uses this creator to rebuild the item from a Parcel.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads match the write order: uri,
            // title, description, type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
            // The tags are assigned after construction because the constructor always starts them
            // empty.
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
