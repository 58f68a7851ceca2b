package com.mivorio.dev137436.app235593;

/**
 * TODO(track info helper): skeleton.
 */
public class HiddenShoutcastTrackInfoLoader extends TrackInfoLoader<String> {
    public interface Callback {
        void onInfoReady(ShoutcastInfo info);
    }

    private final Callback callback;

    public HiddenShoutcastTrackInfoLoader(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... urls) {
        return null;
    }
}
