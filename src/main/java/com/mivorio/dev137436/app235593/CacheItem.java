package com.mivorio.dev137436.app235593;

/**
 * One entry of the audio cache. TODO(cache helper): finish.
 */
public class CacheItem {
    public enum CacheState {NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED}

    public boolean pinned;
    public String fileName;
    public CacheState status = CacheState.NONE;

    private static final CacheItem EMPTY = new CacheItem();

    public static CacheItem empty() {
        return EMPTY;
    }
}
