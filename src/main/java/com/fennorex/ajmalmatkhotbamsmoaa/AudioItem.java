/*
 * Carries one track between the screens and the service, and is Parcelable so it can travel in an
 * Intent. Two items are the same track when kind and uri match. Title, description and the tag
 * fields don't count, so items with different titles can still be the same track.
 */
package com.fennorex.ajmalmatkhotbamsmoaa;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: where it is, what it is called and what kind of source it is. */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the track types of the resource arrays map onto these. */
    public enum Kind {
        ASSET, FILE, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Kind FILE and empty strings; artist, album and year stay null.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Kind.FILE);

    public String uri;
    public String title;
    public String description;
    /**
     * The constructor does not set artist, album or year, so they start null until assigned.
     */
    public String artist;
    public String album;
    public String year;
    public Kind type;

    public AudioItem(String uri, String title, String description, Kind type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared item that stands for no track; callers compare it by identity. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Kind.ASSET;
    }

    /** A web file that can be downloaded into the cache; a live stream has no end to download. */
    public boolean isCacheable() {
        return type == Kind.URL && hasPublicUri();
    }

    /** True when the uri is a web address that others can open, so it may be shared. */
    public boolean hasPublicUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The same track: the same kind of source at the same uri. */
    public boolean isSameAs(AudioItem other) {
        // A null uri never matches anything, not even another null uri; only areSame's identity
        // test makes such an item equal to itself.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        // Two nulls are the same. A null and a non-null are not, in either order, because isSameAs
        // rejects a null argument.
        return first == second || (first != null && first.isSameAs(second));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match createFromParcel. type is written by name, so it must
        // not be null.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads take uri, title and
            // description in the written order; type is filled in after the tags.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Kind.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
