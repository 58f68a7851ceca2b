package com.mivorio.dev137436.app235593;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Playback preferences shared by the audio screens.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The stored PLAYBACK_SOURCE, STREAM when none or an unknown name is stored.
     */
    public static PlaybackSource getPlaybackSource(Context context) {
        SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev137436.app235593.AudioActivity", Context.MODE_PRIVATE);
        try {
            return PlaybackSource.valueOf(sp.getString("PLAYBACK_SOURCE", PlaybackSource.STREAM.name()));
        } catch (IllegalArgumentException e) {
            return PlaybackSource.STREAM;
        }
    }
}
