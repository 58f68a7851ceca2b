package com.mivorio.dev137436.app235593;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track (title, album, artist, year, genre) and closes the asset; an
 * unreadable asset reports no tags.
 */
public class AssetMetadataTask extends TrackInfoLoader<AssetFileDescriptor> {
    private final Callback callback;

    public AssetMetadataTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        report(callback);
    }
}
