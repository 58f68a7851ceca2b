package com.mivorio.dev137436.app235593;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file (title, album, artist, year, genre) from its URL; a file
 * that cannot be read reports no tags.
 */
public class UrlFetchTask extends TrackInfoLoader<String> {
    private final Callback callback;

    public UrlFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            release(retriever);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        report(callback);
    }
}
