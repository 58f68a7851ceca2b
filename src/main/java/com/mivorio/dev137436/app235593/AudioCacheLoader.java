package com.mivorio.dev137436.app235593;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO: skeleton.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
