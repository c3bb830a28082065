package com.telretra.orthodoxmezmur;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /** The location: the file name under the playlist's asset folder for assets, else a URL. */
    public String url;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    /** Never null. */
    public TrackType type;

    public AudioItem(TrackType type, String url, String title, String description) {
        this.type = type;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    /** An item that matches no row. */
    public static AudioItem empty() {
        // A null url makes isSameItem false for every item, including another empty() item.
        return new AudioItem(TrackType.ASSET, null, "", "");
    }

    /** Whether both are null or the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a == b also covers both being null.
        return a == b || (a != null && a.isSameItem(b));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only audio files on the web can be downloaded to the cache. */
    public boolean isDownloadable() {
        return type == TrackType.AUDIO;
    }

    /** Whether the URL may go into share text (web audio and streams, not assets). */
    public boolean shouldShareUrl() {
        return type == TrackType.AUDIO || type == TrackType.STREAM;
    }

    /** The same track: same type and location. */
    public boolean isSameItem(AudioItem other) {
        // A null url never matches, even another null url.
        return other != null && url != null && url.equals(other.url) && type == other.type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type goes as its name: reordering the enum is harmless, but renaming a constant
        // makes valueOf throw on old parcels. Keep this order in step with createFromParcel.
        dest.writeString(type.name());
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so url, title and description are read in
            // written order.
            AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString(),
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
