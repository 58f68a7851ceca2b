package com.mivorio.dev137436.app235593;

/**
 * TODO(track info helper): skeleton.
 */
public class UrlFetchTask extends TrackInfoLoader<String> {
    private final Callback callback;

    public UrlFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... urls) {
        return null;
    }
}
