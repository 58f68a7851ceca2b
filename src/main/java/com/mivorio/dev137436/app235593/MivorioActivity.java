package com.mivorio.dev137436.app235593;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: lays out the screen's content, sets up its toolbar, loads the ad
 * banner after a delay and reports the toolbar's colours once they are known.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler delayHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Calls setContentView with the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected boolean isToolbarEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
                }
                final Toolbar bar = toolbar;
                // The colours are known once the toolbar has been laid out with its background.
                bar.post(new Runnable() {
                    @Override
                    public void run() {
                        Drawable background = bar.getBackground();
                        int toolbarColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : Color.WHITE;
                        onToolbarSwatchReady(toolbarColor, Color.WHITE);
                    }
                });
            }
        }
        delayHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        delayHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleResId);
        }
    }

    /**
     * The menu has been inflated by the screen; showHelp is for screens with a help entry, which
     * this app has none of.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showHelp) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
    }

    /**
     * Tells whether a screen's parent, named in its parent class names, can be navigated to.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String parentName) {
            if (activity instanceof MivorioActivity) {
                String prefix = activity.getPackageName() + ".";
                for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    if (!activity.getClass().getName().equals(prefix + name) && name.equals(parentName)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
