package com.mivorio.dev137436.app235593;

import android.app.Application;

/**
 * Gives NetworkUtil the application context, so that services started without the screen can ask
 * for the device's connectivity.
 */
public class RadioApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtil.init(this);
    }
}
