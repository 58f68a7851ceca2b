package com.mivorio.dev137436.app235593;

import android.os.AsyncTask;

/**
 * TODO(track info helper): skeleton.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, Void> {
    public interface Callback {
        void onInfoReady(String title, String album, String artist, String year, String genre);
    }
}
