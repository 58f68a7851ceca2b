package com.mivorio.dev137436.app235593;

/**
 * TODO(track info helper): skeleton.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String title = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }
}
