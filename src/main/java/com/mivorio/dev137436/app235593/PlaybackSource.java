package com.mivorio.dev137436.app235593;

/**
 * Where audio is played from: straight from its URL, or from the download cache.
 */
public enum PlaybackSource {
    STREAM,
    CACHE
}
