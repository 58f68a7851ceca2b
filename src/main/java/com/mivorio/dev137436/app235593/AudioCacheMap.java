package com.mivorio.dev137436.app235593;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache's entries by uri, with the folder that holds their files. Every member may be
 * called from any thread. A change of an entry's state or pin is told to statusListener.
 */
public class AudioCacheMap {
    public interface CacheDeleteCallback {
        void onDeleteResult(String uri, String path, boolean success);
    }

    public static final AudioCacheMap DEFAULT = new AudioCacheMap(null);

    /** The application context, handed over by RadioApplication at start-up. */
    private static Context appContext;

    public CacheController.CacheStatusListener statusListener;
    public CacheDeleteCallback deleteCallback;

    /** Guarded by this. */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(CacheDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * True for any uri the map holds, whatever its state.
     */
    public synchronized boolean isDownloaded(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /**
     * True when the entry has a file that the cache keeps: pinned, or just downloaded.
     */
    public synchronized boolean isInCache(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null && item.fileName != null && item.fileName.length() > 0
                && (item.pinned || item.status == CacheItem.CacheState.DOWNLOADED);
    }

    /**
     * The full path of the file of a uri the map holds, or of a bare file name inside the cache's
     * directory; "" for an entry without a file or an unknown uri.
     */
    public String getPath(String uriOrName) {
        String name;
        synchronized (this) {
            CacheItem item = uriOrName != null ? items.get(uriOrName) : null;
            name = item != null ? item.fileName
                    : (uriOrName != null && !uriOrName.contains("://") ? uriOrName : null);
        }
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(name).isAbsolute() ? name : new File(getDirectory(), name).getPath();
    }

    /**
     * A copy of the entry of uri, or CacheItem.empty() when the map does not hold it.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item.status : CacheItem.CacheState.NONE;
    }

    /** The setters add an entry for a uri the map does not hold yet. */
    public void setStatus(String uri, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(uri);
            if (item == null) {
                return;
            }
            changed = item.status != state;
            item.status = state;
        }
        if (changed) {
            notifyChanged(uri, state);
        }
    }

    public void setPinned(String uri, boolean pinned) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = entry(uri);
            if (item == null || item.pinned == pinned) {
                return;
            }
            item.pinned = pinned;
            state = item.status;
        }
        notifyChanged(uri, state);
    }

    /**
     * A path inside the cache's directory is kept as the bare file name.
     */
    public void setPath(String uri, String path) {
        String name = path;
        if (path != null && getDirectory().equals(new File(path).getParent())) {
            name = new File(path).getName();
        }
        synchronized (this) {
            CacheItem item = entry(uri);
            if (item != null) {
                item.fileName = name;
            }
        }
    }

    public synchronized void setProgress(String uri, int progress) {
        CacheItem item = entry(uri);
        if (item != null) {
            item.progress = progress;
        }
    }

    /**
     * A path in the cache's directory named after the URL's file name.
     */
    public String createPath(String uri) {
        return new File(getDirectory(), URLUtil.guessFileName(uri, null, null)).getPath();
    }

    /**
     * The app's external Music folder, or "audio_cache" in its files folder when there is no
     * external storage.
     */
    public String getDirectory() {
        File dir = appContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (dir == null) {
            dir = new File(appContext.getFilesDir(), "audio_cache");
        }
        return dir.getPath();
    }

    /**
     * Takes the other map's entries that this one lacks or that are further along.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                theirs.put(e.getKey(), new CacheItem(e.getValue()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                CacheItem mine = items.get(e.getKey());
                if (mine == null || rank(e.getValue()) > rank(mine)) {
                    items.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    /** How far an entry has come: a kept file beats any state, a finished download any attempt. */
    private static int rank(CacheItem item) {
        if (item.pinned) {
            return 4;
        }
        switch (item.status) {
            case NONE:
                return 0;
            case QUEUED:
            case CANCELLED:
            case ERROR:
                return 1;
            case DOWNLOADING:
                return 2;
            default:
                return 3;
        }
    }

    /** The entries as one JSON object keyed by uri. */
    synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            json.put(e.getKey(), new JSONObject()
                    .put("status", item.status.name())
                    .put("pinned", item.pinned)
                    .put("progress", item.progress)
                    .putOpt("file", item.fileName));
        }
        return json;
    }

    /** A map of the entries that toJson wrote. An unknown state is an IllegalArgumentException. */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject o = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.status = CacheItem.CacheState.valueOf(o.getString("status"));
            item.pinned = o.getBoolean("pinned");
            item.progress = o.getInt("progress");
            item.fileName = o.optString("file", null);
            map.items.put(uri, item);
        }
        return map;
    }

    /** Caller holds the lock. Null for a null uri. */
    private CacheItem entry(String uri) {
        if (uri == null) {
            return null;
        }
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private void notifyChanged(String uri, CacheItem.CacheState state) {
        CacheController.CacheStatusListener l = statusListener;
        if (l != null) {
            l.onStatusChanged(uri, state);
        }
    }
}
