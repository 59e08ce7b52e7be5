package com.Solbera.PengabdiSetan;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Parcelable so it can travel in intents (the audio service's
 * CURRENT_ITEM, the ringtone service's AUDIO_ITEM, saved instance state).
 */
public class AudioItem implements Parcelable {

    /** Asset file name, file path or URL, as the track-type says. */
    public String url;
    public String title;
    public String description;
    /** Tags, when known. */
    public String artist;
    public String album;
    public String year;
    public StreamType streamType;

    public AudioItem(String url, String title, String description, StreamType streamType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.streamType = streamType;
    }

    /** An item that is no track, for comparisons where there is none. */
    public static AudioItem empty() {
        // All fields are null, so isSameItem matches it only with another item whose type, URL,
        // title and description are all null.
        return new AudioItem(null, null, null, null);
    }

    public boolean isAsset() {
        return streamType == StreamType.ASSET;
    }

    /** True for a track fetched over the network (a remote file or a live stream). */
    public boolean isRemote() {
        return streamType == StreamType.URL || streamType == StreamType.STREAM;
    }

    /** True for a remote file that can be cached. */
    public boolean isDownloadable() {
        return streamType == StreamType.URL;
    }

    /** True when other is the same track: same location, kind, title and description. */
    public boolean isSameItem(AudioItem other) {
        // Artist, album and year are not compared. TextUtils.equals counts two nulls as equal.
        return other != null && streamType == other.streamType && TextUtils.equals(url, other.url)
                && TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description);
    }

    /** As {@link #isSameItem}, where either item may be null (two nulls are the same). */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameItem(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel exactly.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Written by name so a parcel does not rest on the enum order; a null type stays null.
        out.writeString(streamType == null ? null : streamType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are read left to right: url, title and description, in the order they were
            // written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // valueOf throws IllegalArgumentException for a name that StreamType no longer has.
            item.streamType = type == null ? null : StreamType.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
