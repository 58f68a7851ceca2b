package com.mivorio.dev137436.app235593;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): takes that file's registered map, or reads it, or starts an
 * empty one, marks KEY DOWNLOADED and pinned at PATH, saves it, and broadcasts SAVED (or ERROR)
 * with the request's extras. Runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String BROADCAST_SAVED = "com.mivorio.dev137436.app235593.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app235593.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev137436.app235593.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.mivorio.dev137436.app235593.extra.KEY";
    public static final String EXTRA_PATH = "com.mivorio.dev137436.app235593.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startInForeground(this, R.id.audio_cache_updater_notification,
                R.string.audio_cache_recording_download);
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = BROADCAST_ERROR;
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            action = BROADCAST_SAVED;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        stopForeground(true);
        AudioCacheLoader.broadcastResult(this, action, intent);
    }
}
