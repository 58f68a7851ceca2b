package com.mivorio.dev137436.app235593;

import android.content.res.AssetFileDescriptor;

/**
 * TODO(track info helper): skeleton.
 */
public class AssetMetadataTask extends TrackInfoLoader<AssetFileDescriptor> {
    private final Callback callback;

    public AssetMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        return null;
    }
}
