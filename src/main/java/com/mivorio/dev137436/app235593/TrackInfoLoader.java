package com.mivorio.dev137436.app235593;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the background lookups behind the track info dialog. The tag readers report on the main
 * thread when done; a cancelled lookup ({@link #cancel(boolean)}) reports nothing.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, Void> {
    public interface Callback {
        void onInfoReady(String title, String album, String artist, String year, String genre);
    }

    /** Title, album, artist, year and genre; all null until read, and when reading fails. */
    private final String[] tags = new String[5];

    /** Reads the tags of what the retriever's data source is set to. */
    void readTags(MediaMetadataRetriever retriever) {
        tags[0] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags[1] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags[2] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags[3] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        tags[4] = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
    }

    /** Hands the tags read to callback. */
    void report(Callback callback) {
        callback.onInfoReady(tags[0], tags[1], tags[2], tags[3], tags[4]);
    }
}
