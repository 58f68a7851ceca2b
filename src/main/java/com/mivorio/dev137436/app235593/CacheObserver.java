package com.mivorio.dev137436.app235593;

/**
 * Something that follows the audio cache's state.
 */
public interface CacheObserver {
}
