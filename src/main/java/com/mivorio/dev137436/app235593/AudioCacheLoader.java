package com.mivorio.dev137436.app235593;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files folder, registers its map under that name
 * (AudioCacheService.registerCache) and broadcasts LOADED; a missing file gives FILE_NOT_FOUND and
 * an unreadable one ERROR. Every broadcast carries the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public static final String BROADCAST_LOADED = "com.mivorio.dev137436.app235593.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev137436.app235593.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app235593.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app235593.extra.FILENAME";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action = BROADCAST_ERROR;
        try {
            AudioCacheService.registerCache(fileName, read(this, fileName));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        broadcastResult(this, action, intent);
    }

    /**
     * Broadcasts action locally with the request's extras, as the cache service's receivers read
     * the loader's, saver's and updater's results.
     */
    static void broadcastResult(Context context, String action, Intent request) {
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(result);
    }

    /**
     * Reads the map that AudioCacheSaver.write wrote to fileName. A missing file is a
     * FileNotFoundException, an unknown state an IllegalArgumentException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        return AudioCacheMap.fromJson(new JSONObject(Playlist.Loader.readFile(context, fileName)));
    }
}
