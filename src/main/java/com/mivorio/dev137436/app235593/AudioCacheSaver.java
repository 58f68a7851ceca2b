package com.mivorio.dev137436.app235593;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO: skeleton.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
