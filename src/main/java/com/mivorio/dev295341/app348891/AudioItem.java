/*
 * Describes one track as public fields plus a Source, and travels between components as a
 * Parcelable. matches and areSame compare only uri and source, ignoring the text fields.
 */
package com.mivorio.dev295341.app348891;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a remote file or an audio file bundled in the app's
 * assets (its uri then is the file name inside the playlist's audio folder).
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the playlist arrays name it in lower case. */
    public enum Source {
        STREAM, FILE, ASSET;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Every call of empty() returns this one instance, with empty strings and the FILE source.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.FILE);

    public String title;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public String description;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** The shared item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Remote files can be downloaded to the cache; streams and bundled files cannot. */
    public boolean isDownloadable() {
        return source == Source.FILE && isUrl();
    }

    /** The same track: the same address and kind. */
    public boolean matches(AudioItem other) {
        return other != null && source == other.source && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; null and an item do not.
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads the strings in this order, so the two must change together; the
        // source goes as its enum name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the four reads take uri, title,
            // description and source in written order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Source.valueOf(in.readString()));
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
