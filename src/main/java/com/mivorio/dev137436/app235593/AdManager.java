package com.mivorio.dev137436.app235593;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it loads no ads and shows nothing.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void preloadInterstitial() {
    }
}
