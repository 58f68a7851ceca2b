package com.mivorio.dev137436.app235593;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * TODO(playlist helper): skeleton.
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
    }

    public boolean isRemote() { return false; }
    public boolean isAsset() { return false; }
    public boolean isDownloadable() { return false; }

    public static String normalizeUrl(String url) { return url; }
    public static boolean same(AudioItem a, AudioItem b) { return a == b; }
    private static final AudioItem EMPTY = new AudioItem();
    public static AudioItem empty() { return EMPTY; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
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
