package com.mivorio.dev137436.app235593;

import android.app.Application;

/**
 * Gives NetworkUtil and AudioCacheMap the application context, so that services started without
 * the screen can ask for the device's connectivity and find the cache's folder.
 */
public class RadioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtil.init(this);
        AudioCacheMap.init(this);
    }
}
