package com.mivorio.dev137436.app235593;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO: skeleton.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
