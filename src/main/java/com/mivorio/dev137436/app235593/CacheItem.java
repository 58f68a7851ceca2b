package com.mivorio.dev137436.app235593;

/**
 * One entry of the audio cache: its state, the file it was downloaded to (a name inside the
 * cache's directory, or a full path elsewhere), whether that file is kept, and a play position.
 */
public class CacheItem {
    public enum CacheState {NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED}

    public boolean pinned;
    public String fileName;
    public CacheState status = CacheState.NONE;
    public int progress;

    private static final CacheItem EMPTY = new CacheItem();

    public CacheItem() {
    }

    CacheItem(CacheItem other) {
        pinned = other.pinned;
        fileName = other.fileName;
        status = other.status;
        progress = other.progress;
    }

    public static CacheItem empty() {
        return EMPTY;
    }
}
