package com.mivorio.dev137436.app235593;

/**
 * Controls the audio cache and tells a listener of every change of an entry's state.
 */
public interface CacheController {
    interface CacheStatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
