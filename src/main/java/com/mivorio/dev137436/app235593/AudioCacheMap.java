package com.mivorio.dev137436.app235593;

/**
 * TODO(cache helper): skeleton.
 */
public class AudioCacheMap {
    public interface CacheDeleteCallback {
        void onDeleteResult(String uri, String path, boolean success);
    }

    public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

    public CacheController.CacheStatusListener statusListener;
    public CacheDeleteCallback deleteCallback;

    public AudioCacheMap(CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    public boolean isDownloaded(String uri) { return false; }
    public boolean isInCache(String uri) { return false; }
    public String getPath(String uri) { return ""; }
    public CacheItem getItem(String uri) { return CacheItem.empty(); }
    public CacheItem.CacheState getStatus(String uri) { return CacheItem.CacheState.NONE; }
    public void setStatus(String uri, CacheItem.CacheState state) { }
    public void setPinned(String uri, boolean pinned) { }
    public void setPath(String uri, String path) { }
    public void setProgress(String uri, int progress) { }
    public String createPath(String uri) { return ""; }
    public String getDirectory() { return ""; }
    public void merge(AudioCacheMap other) { }
}
