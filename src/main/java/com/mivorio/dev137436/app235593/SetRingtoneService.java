package com.mivorio.dev137436.app235593;

import android.app.IntentService;
import android.content.Intent;

/**
 * TODO: skeleton.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
