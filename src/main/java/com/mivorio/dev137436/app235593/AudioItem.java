package com.mivorio.dev137436.app235593;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist: a live stream or an audio file, on a server (http or https URL) or in
 * the app's assets (a URL without a scheme, relative to the playlist's folder).
 */
public class AudioItem implements Parcelable {
    /** What kind of item this is, from the track types array: "live" for a live stream. */
    public static class Extras {
        public String type = "";

        public boolean isLiveStream() {
            return "live".equals(type);
        }
    }

    public String title;
    public String url;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Extras extras = new Extras();

    public AudioItem() {
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        url = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        extras.type = in.readString();
    }

    /** True for an http or https URL. */
    public boolean isRemote() {
        if (url == null) {
            return false;
        }
        String u = url.trim().toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /** True for a URL without a scheme or a leading slash: a file in the app's assets. */
    public boolean isAsset() {
        return url != null && !url.isEmpty() && !url.contains(":") && !url.startsWith("/");
    }

    /** Remote items can be fetched into the cache; whether a live stream should be is the caller's choice. */
    public boolean isDownloadable() {
        return isRemote();
    }

    /** The URL trimmed and without trailing slashes, so that two spellings of one address compare equal. */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String u = url.trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    /** True when both are the same track: the same object, or URLs that match after normalizeUrl, ignoring case. */
    public static boolean same(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.url == null || b.url == null) {
            return false;
        }
        return normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    private static final AudioItem EMPTY = new AudioItem();

    /** The shared item with no fields set, used where there is no current item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualityUtil.equal(title, other.title)
                && EqualityUtil.equal(url, other.url)
                && EqualityUtil.equal(description, other.description)
                && EqualityUtil.equal(album, other.album)
                && EqualityUtil.equal(artist, other.artist)
                && EqualityUtil.equal(year, other.year)
                && EqualityUtil.equal(extras.type, other.extras.type);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {title, url, description, album, artist, year, extras.type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(extras.type);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
