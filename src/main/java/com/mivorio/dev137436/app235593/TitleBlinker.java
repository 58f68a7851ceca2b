package com.mivorio.dev137436.app235593;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every intervalMillis on the main thread while running is set. The caller posts
 * task the first time and clears running (and removes task) to stop.
 */
public class TitleBlinker {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long intervalMillis = 500;
    public volatile boolean running;
    public final Runnable task;

    public TitleBlinker(final Runnable action) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
