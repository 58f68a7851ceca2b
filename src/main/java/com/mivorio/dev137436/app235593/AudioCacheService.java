/*
 * Keeps the app's audio cache for one current cache file and drives the worker services that
 * download, load, save and update it. Requests arrive as start commands or direct calls. Results
 * come back as local broadcasts to four inner receivers, which update the current AudioCacheMap
 * and re-announce events as AudioCache broadcasts. A download counter and a set of pending uris
 * keep the service in the foreground while downloads run; when the last one ends, the map is saved
 * if it changed since the last save. A static registry maps cache file names to maps, and the
 * loaded, saving and current file names keep loads and saves from being started twice.
 */
package com.mivorio.dev137436.app235593;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController
{
    /**
     * Receives FileDownloader broadcasts. Each event is acted on only when the download was queued
     * for the current cache file, or when the current map already reports the uri as downloaded.
     * DOWNLOADED is the one event also passed on for other cache files.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // enqueueDownload stores currentFileName under this extra. A missing extra gives null,
            // so isCurrent is false and only the map check below can admit the event.
            String aFilename = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.AUDIO_CACHE_FILENAME");

            // Le téléchargement appartient-il au cache courant?
            boolean isCurrent = (aFilename != null && aFilename.equals(currentFileName));

            // Adds the uri to the pending set before relaying. A later DOWNLOADED, CANCELLED or
            // ERROR for it then counts the download as finished even when it was not queued for
            // the current file.
            if ("com.mivorio.dev137436.app235593.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.FROM_URI");

                if (uri != null && uri.length() > 0)
                {
                    if (isCurrent || cacheMap.isDownloaded(uri)) {

                        String path = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.TO_PATH");

                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(uri);

                        Intent ai = new Intent();
                        ai.setAction("com.mivorio.dev137436.app235593.AudioCache.broadcast.DOWNLOADING");
                        ai.addCategory(Intent.CATEGORY_DEFAULT);
                        ai.putExtra("com.mivorio.dev137436.app235593.extra.FROM_URI", uri);
                        ai.putExtra("com.mivorio.dev137436.app235593.extra.TO_PATH", path);

                        localBroadcastManager.sendBroadcast(ai);
                    }
                }
            }

            // Pins the item, marks it DOWNLOADED, may fire the autoplay intent, relays DOWNLOADED
            // and counts the download finished. For another cache file, it also asks
            // AudioCacheUpdater to record the download.
            if ("com.mivorio.dev137436.app235593.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(uri)) {

                        String path = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.TO_PATH");

                        cacheMap.setPinned(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);

                        if (intent.getBooleanExtra("com.mivorio.dev137436.app235593.extra.AUTOPLAY", false)) {
                            // The PendingIntent is the one enqueueDownload attached. A cancelled
                            // intent is ignored, so the rest of this branch still runs.
                            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev137436.app235593.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Whether to count down is decided before removePending, because
                        // removePending drops the uri and isPending would then be false.
                        boolean decrement = false;

                        if (isCurrent || isPending(uri)) {
                            decrement = true;
                        }

                        removePending(uri);
                        // DOWNLOADED is broadcast before onDownloadFinished, so listeners receive
                        // it before any save is started or the foreground notification is removed.
                        broadcastDownloaded(uri, path);

                        if (decrement) {
                            onDownloadFinished();
                        }
                    }

                    // Un téléchargement d'un autre cache: le faire inscrire par AudioCacheUpdater.
                    if (!isCurrent) {
                        // Runs even when the branch above already updated the current map.
                        // sendSetDownloaded does nothing unless the cache name, uri and path are
                        // all non-empty.
                        String path = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.TO_PATH");
                        sendSetDownloaded(aFilename, uri, path, intent);
                    }
                }
            }

            // Updates the one download notification with the file name and byte progress. A
            // missing TOTAL_BYTES gives 0. Counts above 2147483647 bytes wrap when cast to int.
            if ("com.mivorio.dev137436.app235593.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(uri)) {

                        long progress = intent.getLongExtra("com.mivorio.dev137436.app235593.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev137436.app235593.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            filename = fileNameOf(path);
                        }
                        Notification n = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // Uses the same id as startForeground in enqueueDownload, so the
                        // foreground notification is replaced rather than a second one added.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }

            // Marks the item CANCELLED. The counter goes down only for a download of the current
            // file or one in the pending set, which keeps an unrelated cancel from lowering it.
            if ("com.mivorio.dev137436.app235593.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(uri))
                    {
                        cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);

                        if (isCurrent || isPending(uri)) {
                            removePending(uri);
                            onDownloadFinished();
                        }
                    }
                }
            }

            // Marks the item ERROR, reports it, then settles the counter by the same rule as
            // CANCELLED.
            if ("com.mivorio.dev137436.app235593.FileDownloader.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.isDownloaded(uri)) {

                        cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);

                        String msg = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.ERROR_MESSAGE");
                        // A message from the downloader is forwarded as ERROR_MESSAGE, with the uri
                        // as FILE. Without one, a generic ERROR with an empty FILE is sent.
                        if (msg != null && msg.length() > 0) {
                            broadcastErrorMessage(uri, msg);
                        } else {
                            broadcastError();
                        }

                        if (isCurrent || isPending(uri)) {
                            removePending(uri);
                            onDownloadFinished();
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows AudioCacheLoader. With MERGE_AND_DELETE set, the loaded file is folded into the
     * current cache. Otherwise only the load of the current file, or of the file that loadFile
     * asked for, is taken up.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // On LOADED with MERGE_AND_DELETE, the named cache is folded in and LOADED is
            // broadcast only if mergeCache found a registered map. Otherwise the file becomes
            // current only if it is the current or the loading file, so a stale load cannot
            // replace the map.
            if ("com.mivorio.dev137436.app235593.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev137436.app235593.extra.MERGE_AND_DELETE", false);
                    if (merge) {

                        if (mergeCache(fileName)) {
                            // Stamping the change time makes hasChanges true, so the merged
                            // content is written by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }

                    } else if (fileName.equals(currentFileName) || fileName.equals(loadingFileName)) {
                        // merge=true folds the previous map into the registered one. If none is
                        // registered, setCurrentFile creates an empty map and calls loadFile,
                        // which does nothing while this name equals loadingFileName.
                        setCurrentFile(fileName, true);

                        // Clearing the waiting load here keeps a save that ends later from loading
                        // this file a second time.
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        // Cleared only after broadcasting. loadFile refuses a name equal to
                        // loadingFileName, so a later reload of the same file can start again only
                        // after this.
                        loadingFileName = "";
                    }
                }
            }

            // Only the load this service started is reported as CANCELLED. The shared CANCELLED
            // action is also used when a save is cancelled.
            if ("com.mivorio.dev137436.app235593.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            // For a merge, the missing file is only recorded through markNotFound, which ignores a
            // null or empty name. For the load this service started, a generic ERROR is sent and
            // the load slot is freed.
            if ("com.mivorio.dev137436.app235593.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev137436.app235593.extra.MERGE_AND_DELETE", false);
                if (merge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }

            // Errors while loading a cache for merging are dropped without a broadcast. Only an
            // error in the service's own load sends ERROR and frees the slot.
            if ("com.mivorio.dev137436.app235593.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev137436.app235593.extra.MERGE_AND_DELETE", false);
                if (!merge && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater results for requests made by sendSetDownloaded, where KEY holds
     * the download uri and PATH the file path.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app235593.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.KEY");

                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.PATH");

                    // The updater intent carries the extras copied from the downloader broadcast,
                    // so the autoplay flag and intent of the original download can arrive here.
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app235593.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev137436.app235593.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast in both branches. Only a pending uri is removed and
                    // counted finished, so the counter is lowered once per pending download.
                    if (isPending(uri)) {
                        removePending(uri);

                        broadcastDownloaded(uri, path);

                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }

            // Nothing is broadcast for a cancelled update. Only the counter is settled, and only
            // for a pending uri.
            if ("com.mivorio.dev137436.app235593.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        removePending(uri);
                        onDownloadFinished();
                    }
                }
            }

            // An update error is not reported. The pending uri is released and counted finished,
            // exactly as for CANCELLED.
            if ("com.mivorio.dev137436.app235593.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    if (isPending(uri)) {
                        removePending(uri);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheSaver results. Each branch acts only on the save startSaver recorded in
     * savingFileName, then frees that slot and starts any load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app235593.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.FILENAME");
                // A result for another file name, or one arriving when no save is running
                // (savingFileName is ""), is ignored.
                if (fileName != null && fileName.equals(savingFileName)) {

                    // Marks the cache as saved when the save started, so hasChanges stays false
                    // until the next status change, one made during the save included.
                    lastSaveTime = saveStartTime;

                    // Relays the save to listeners under the AudioCache SAVED action with the same
                    // file name.
                    Intent si = new Intent();
                    si.setAction("com.mivorio.dev137436.app235593.AudioCache.broadcast.SAVED");
                    si.addCategory(Intent.CATEGORY_DEFAULT);
                    si.putExtra("com.mivorio.dev137436.app235593.extra.FILENAME", fileName);
                    localBroadcastManager.sendBroadcast(si);

                    // Freed before loadFile so that a new save of this file can start once the
                    // load has begun.
                    savingFileName = "";

                    // Lancer le chargement mis en attente pendant la sauvegarde.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            // lastSaveTime is left unchanged, so hasChanges keeps its value and a later
            // saveIfChanged saves again.
            if ("com.mivorio.dev137436.app235593.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }

            // A failed save is reported as a generic ERROR with an empty FILE. The change times
            // stay as they were, so the changes still count as unsaved.
            if ("com.mivorio.dev137436.app235593.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadFile(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file in use, "" until setCurrentFile runs. saveIfChanged saves to it, and
     * enqueueDownload tags each download with it.
     */
    String currentFileName = "";
    /**
     * Name of the save in flight, "" when none and null before onCreate. startSaver refuses to
     * start a second save of the same name while it is set.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, "" when none and null before onCreate. loadFile will not restart
     * a load of this name.
     */
    private String loadingFileName;
    /**
     * Time of the last status change or merge, compared with lastSaveTime by hasChanges. All three
     * times start at 0, so no change is reported before the first status change.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Taken when a save starts and copied to lastSaveTime when that save reports SAVED.
     */
    private long saveStartTime;
    // Fichier à charger dès que la sauvegarde en cours sera terminée.
    private String pendingLoadFileName = "";

    private CacheController.CacheStatusListener listener;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Downloads taken up by enqueueDownload and not yet ended by onDownloadFinished. It is clamped
     * at 0, so surplus finish events cannot make it negative.
     */
    private int activeDownloads;
    /**
     * Uris with a download in flight, used to count each one finished only once. It is null while
     * empty, which is why every access checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * Drops the set when it becomes empty, so an empty set is always stored as null.
     */
    private void removePending(String uri) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Ends one download. When none remain, it saves unsaved changes, leaves the foreground and
     * removes the notification. Example: two downloads queued give 2; the first finish gives 1 and
     * nothing else happens; the second gives 0, starts a save if needed and calls stopForeground.
     */
    private void onDownloadFinished() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * Saves to currentFileName. Before a current file is set, the name is "" and startSaver does
     * nothing.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Keeps the text after the last '/', or after the last backslash only when there is no '/'.
     * "/a/b/song.mp3" gives "song.mp3". A name with neither separator is returned as is, and null
     * gives "".
     */
    private static String fileNameOf(String path) {
        if (path == null)
            return "";

        int n = path.lastIndexOf('/');
        if (n < 0) {
            n = path.lastIndexOf('\\');
        }

        if (n >= 0) {
            path = path.substring(n + 1);
        }
        return path;
    }

    /**
     * Null-safe, so callers may pass a missing uri or check before any download was pending.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Creates the set lazily, to match removePending storing an empty set as null.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(uri);
    }

    /**
     * One builder is built lazily and shared by every download notification. Each caller changes
     * only the text or progress on it. The "audio_cache" channel it names is created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;

    }

    /**
     * Given to every map this service creates or adopts. A delete result becomes DELETED with the
     * uri and path, or ERROR with a message naming the path.
     */
    private AudioCacheMap.CacheDeleteCallback cacheDeleteCallback = new AudioCacheMap.CacheDeleteCallback() {

        @Override
        public void onDeleteResult(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map of the current cache file. setCurrentFile and mergeCache replace it, and onDestroy
     * sets it to null, which is why the public accessors check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheDeleteCallback);

    /**
     * Installed as the status listener of every map this service uses. It stamps lastChangeTime,
     * so hasChanges becomes true, then broadcasts STATUS_CHANGE with the state name and the uri as
     * FILE.
     */
    private CacheStatusListener statusCallback = new CacheStatusListener() {

        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();

            Intent i = new Intent();
            i.setAction("com.mivorio.dev137436.app235593.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.mivorio.dev137436.app235593.extra.STATUS", state.name());
            i.putExtra("com.mivorio.dev137436.app235593.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(i);

            if (listener != null)
                listener.onStatusChanged(uri, state);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind call, and each one is handed this same service
        // instance.
        return new LocalBinder<>(this);
    }

    LocalBroadcastManager localBroadcastManager;

    /**
     * Sets up notifications, attaches the status listener to the map, and registers the four
     * receivers. Each receiver is registered only if its field is still null, so a receiver is
     * never registered twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id must equal the one
        // getNotificationBuilder uses, or download notifications would not be shown there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);

            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the shared AudioCacheMap.DEFAULT, is replaced by a map owned by this
        // service, so the callbacks set next are not attached to the shared default.
        if (cacheMap == null || cacheMap == AudioCacheMap.DEFAULT) {
            cacheMap = new AudioCacheMap(cacheDeleteCallback);
        }
        cacheMap.statusListener = statusCallback;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app235593.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app235593.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app235593.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app235593.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app235593.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app235593.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app235593.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app235593.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The slot names start as "" rather than null once their receiver is registered.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app235593.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app235593.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev137436.app235593.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app235593.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app235593.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app235593.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app235593.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * The receivers are removed first, so no worker result can arrive after this point.
     * saveIfChanged runs while cacheMap is still set, because startSaver does nothing with a null
     * map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map may still be held in the static registry. Detaching the callbacks stops it from
        // calling into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * The accessors read the current map and return false, "" or CacheItem.empty() when there is
     * none, as after onDestroy.
     */
    public final boolean isDownloaded(String uri) {
        return cacheMap != null && cacheMap.isDownloaded(uri);
    }

    public final boolean isInCache(String uri) {
        return cacheMap != null && cacheMap.isInCache(uri);
    }

    public final String getPath(String uri) {
        return cacheMap != null ? cacheMap.getPath(uri) : "";
    }

    public final CacheItem getItem(String uri) {
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    /**
     * Setters do nothing without a current map.
     */
    public final void setPinned(String uri, boolean pinned) {
        if (cacheMap != null) {
            cacheMap.setPinned(uri, pinned);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, state);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches the start actions. START and SET_ITEM only start the service.
        // START_NOT_STICKY keeps a killed service from being restarted with a null intent, which
        // getAction() here could not handle.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev137436.app235593.AudioCache.action.START")) {
        }
        else if (action.equals("com.mivorio.dev137436.app235593.AudioCache.action.SAVE_CACHE")) {
            // Sauvegarder le cache.

            String filename = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.FILENAME");
            // An empty FILENAME falls back to the current file. If that is also empty, startSaver
            // ignores the call.
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            // With ONLY_IF_CHANGED, a save runs only when a change came after the last saved save
            // start. Without it, the save always starts.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev137436.app235593.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanges()) {
                saveCache(filename);
            }

        } else if (action.equals("com.mivorio.dev137436.app235593.AudioCache.action.LOAD_CACHE")) {

            String filename = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
            }

            // loadFile ignores an empty name and a name that is already loading.
            loadFile(filename);

        } else if (action.equals("com.mivorio.dev137436.app235593.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev137436.app235593.AudioCache.action.DOWNLOAD")) {

            String uri = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app235593.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app235593.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev137436.app235593.extra.AUTOPLAY_INTENT");
            // AUTOPLAY_INTENT may be absent, giving null, in which case no autoplay intent is
            // passed on to the downloader.
            enqueueDownload(uri, overwrite, autoplay, pi);

        } else if (action.equals("com.mivorio.dev137436.app235593.AudioCache.action.DELETE")) {

            String uri = intent.getStringExtra("com.mivorio.dev137436.app235593.extra.FROM_URI");

            delete(uri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Example: a save started at 4000 ends, so lastSaveTime becomes 4000. A status change at 5000,
     * even during that save, makes lastChangeTime 5000 > 4000, so there are changes.
     */
    private boolean hasChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves without checking hasChanges. startSaver still skips an empty name, a null map or a
     * save of the same file already running.
     */
    final void saveCache(String fileName)
    {
        startSaver(fileName, cacheMap);
    }

    /**
     * Starts AudioCacheLoader for a non-empty name not already loading. The result arrives at
     * AudioCacheLoaderReceiver, which clears loadingFileName.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0)
        {
            if (!filename.equals(loadingFileName)) {
                loadingFileName = filename;
                Intent i = new Intent(this, AudioCacheLoader.class);
                i.putExtra("com.mivorio.dev137436.app235593.extra.FILENAME", filename);
                startService(i);

                // A direct load of the waiting file satisfies it, so the saver receiver will not
                // start it again.
                if (filename.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Process-wide registry from cache file name to map. Being static, it outlives any single
     * service instance.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * A null map removes the entry, which is needed because ConcurrentHashMap rejects null values.
     * Empty or null names are ignored.
     */
    public static void registerCache(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(fileName, map);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an empty registry or an unregistered name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (caches != null) {
                return caches.get(fileName);
            }
        }
        return null;
    }

    // Fusionne dans le cache courant le cache enregistré sous fileName,
    // puis supprime le fichier de ce dernier.
    private boolean mergeCache(String fileName) {
        // Merging the current file into itself is refused, and false is returned.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {

            AudioCacheMap cache = getCache(fileName);
            if (cache != null) {
                // The registered map takes over this service's callbacks before it becomes
                // current.
                cache.deleteCallback = cacheDeleteCallback;
                cache.statusListener = statusCallback;

                if (cache != cacheMap) {
                    if (cacheMap != null) {
                        // The previous current map is passed to merge on the registered one,
                        // unless they are already the same object.
                        cache.merge(cacheMap);
                    }
                }

                cacheMap = cache;

                // The merged map is registered under the current name, so the next save of the
                // current file writes the merged content.
                registerCache(currentFileName, cacheMap);

                // Resolves the name in the app's private files directory. The old file is deleted
                // in the background, and the result is ignored.
                File old = getFileStreamPath(fileName);
                final String oldPath = old.getAbsolutePath();
                if (old.exists()) {
                    FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                        @Override
                        public void onComplete(boolean success) {
                        }
                    });
                    fdt.execute(oldPath);
                }

                // The merged file is recorded as not found and dropped from the registry, so it
                // will not be merged again.
                markNotFound(this, fileName);
                registerCache(fileName, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Records the name as not found under the key "notfound_" plus the name in the
     * "AudioCacheService" preferences. apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + fileName, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name and starts AudioCacheSaver with only the name in the
     * intent. saveStartTime is taken before the start, so changes made during the save remain
     * unsaved.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (map != null) {

                // Ne pas relancer une sauvegarde déjà en cours pour ce fichier.
                if (!fileName.equals(savingFileName)) {
                    Intent i = new Intent(this, AudioCacheSaver.class);
                    registerCache(fileName, map);
                    i.putExtra("com.mivorio.dev137436.app235593.extra.FILENAME", fileName);

                    savingFileName = fileName;
                    saveStartTime = System.currentTimeMillis();

                    ContextCompat.startForegroundService(this, i);
                }
            }
        }
    }

    // Demande à AudioCacheUpdater d'inscrire le téléchargement dans un autre cache.
    private void sendSetDownloaded(String cacheFileName, String key, String path, Intent source) {
        // Nothing is sent unless the cache name, key and path are all non-null and non-empty.
        if (cacheFileName != null) {
            if (cacheFileName.isEmpty()) {
                return;
            }
            if (key != null) {
                if (key.isEmpty()) {
                    return;
                }
                if (path != null) {
                    if (path.isEmpty()) {
                        return;
                    }
                    Intent i = new Intent("com.mivorio.dev137436.app235593.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (source != null) {
                        // All extras of the downloader broadcast are copied first. The three puts
                        // below then override the cache name, KEY and PATH.
                        i.putExtras(source.getExtras());
                    }
                    i.putExtra("com.mivorio.dev137436.app235593.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                    i.putExtra("com.mivorio.dev137436.app235593.extra.KEY", key);
                    i.putExtra("com.mivorio.dev137436.app235593.extra.PATH", path);
                    ContextCompat.startForegroundService(this, i);
                }
            }
        }
    }

    /**
     * The broadcast helpers send local broadcasts in the default category. The two ERROR variants
     * share one action and differ in whether ERROR_MESSAGE is present and FILE is empty.
     */
    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app235593.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app235593.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app235593.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app235593.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app235593.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app235593.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromUri, String path) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app235593.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app235593.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev137436.app235593.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUri, String path) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app235593.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app235593.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev137436.app235593.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastErrorMessage(String uri, String message) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev137436.app235593.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev137436.app235593.extra.ERROR_MESSAGE", message);
        i.putExtra("com.mivorio.dev137436.app235593.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Queues with overwrite off and no autoplay.
     */
    public final boolean download(String uri) {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Returns true when the uri is already pending, already cached with its file present, or
     * handed to FileDownloader. It returns false when there is no map, the uri is empty or the
     * network check fails.
     */
    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A duplicate request is answered without touching the counter, so every counted download
        // has exactly one pending uri.
        if (isPending(uri)) {
            // Nous avons déjà enfilé ce téléchargement.
            return true;
        }

        Notification n = getNotificationBuilder()
                .setContentText("")
                .build();

        // The counter and the foreground state are taken before any of the checks below; a call
        // that queues no download releases them again.
        activeDownloads++;

        // Foreground uses the shared notification id, which the PROGRESS handler later updates.
        startForeground(R.id.audio_download_notification, n);

        if (cacheMap != null && uri != null && uri.length() > 0) {
            if (!overwrite) {
                // The cache is checked only without overwrite. If the item is listed but its file
                // is gone, the code goes on to download it again.
                if (cacheMap.isInCache(uri)) {
                    String path = cacheMap.getPath(uri);
                    File f = new File(path);
                    if (f.exists()) {
                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);

                        Intent ai = new Intent();
                        ai.setAction("com.mivorio.dev137436.app235593.AudioCache.broadcast.ALREADY_IN_CACHE");
                        ai.addCategory(Intent.CATEGORY_DEFAULT);
                        ai.putExtra("com.mivorio.dev137436.app235593.extra.FROM_URI", uri);
                        ai.putExtra("com.mivorio.dev137436.app235593.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(ai);

                        // No download started, so the count taken above is released at once.
                        onDownloadFinished();
                        return true;
                    }
                }
            }

            if (NetworkUtil.isAvailable()) {
                cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);

                // The result of mkdirs is not checked. An existing directory is left as it is.
                File f = new File(cacheMap.getDirectory());
                f.mkdirs();

                String path = cacheMap.createPath(uri);
                cacheMap.setPath(uri, path);

                Intent i = new Intent(this, FileDownloader.class);

                i.putExtra("com.mivorio.dev137436.app235593.extra.FROM_URI", uri);
                // The path is read back from the map after setPath, so the downloader gets the
                // value the map holds.
                i.putExtra("com.mivorio.dev137436.app235593.extra.TO_PATH", cacheMap.getPath(uri));
                i.putExtra("com.mivorio.dev137436.app235593.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.mivorio.dev137436.app235593.extra.AUTOPLAY", autoplay);
                // This tag is what FileDownloaderReceiver compares with currentFileName to decide
                // isCurrent.
                i.putExtra("com.mivorio.dev137436.app235593.extra.AUDIO_CACHE_FILENAME", currentFileName);
                i.putExtra("com.mivorio.dev137436.app235593.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    i.putExtra("com.mivorio.dev137436.app235593.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // The downloader always gets false here. The overwrite argument only decides
                // whether the cache check above is skipped.
                i.putExtra("com.mivorio.dev137436.app235593.extra.OVERWRITE", false);

                // Refuser une page HTML à la place du fichier audio.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                i.putStringArrayListExtra("com.mivorio.dev137436.app235593.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(i);

                // Marked pending after the downloader is started. FileDownloaderReceiver adds it
                // again on DOWNLOADING, which leaves the set unchanged.
                addPendingDownload(uri);
                return true;
            }
        }

        // Example: download("x") with no map raises the count from 0 to 1 and enters the
        // foreground. This call then brings it back to 0, saves if needed, leaves the foreground
        // and returns false.
        onDownloadFinished();
        return false;
    }

    /**
     * Deletion happens only for a non-empty uri that is in the cache; it needs no network.
     * If the file exists, it is deleted in the background and the item is reset in the callback.
     * If it is missing, the item is unpinned and set READY right away. Returns true whenever the
     * uri is in the cache, and false otherwise.
     */
    public final boolean delete(final String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {

            if (cacheMap.isInCache(uri)) {
                final String path = cacheMap.getPath(uri);
                // With a null or empty path, both branches are skipped, yet true is still
                // returned.
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        // The map is kept, as onDestroy may drop cacheMap before the task ends.
                        final AudioCacheMap map = cacheMap;
                        FileDeleteTask fdt = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    // On success, the item is reset through the kept map. On
                                    // failure, only an ERROR with a message naming the path is
                                    // sent.
                                    map.setPinned(uri, false);
                                    map.setStatus(uri, CacheItem.CacheState.READY);
                                    broadcastDeleted(uri, path);
                                } else {
                                    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        fdt.execute(path);
                        return true;
                    }

                    // A missing file is treated as already deleted, but no DELETED broadcast is
                    // sent.
                    cacheMap.setPinned(uri, false);
                    cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Makes filename current. A registered map is adopted with this service's callbacks, and the
     * old map is merged into it when merge is set. With no registered map, a fresh empty map is
     * registered and a load is started, and the previous map is dropped whatever merge says.
     */
    final void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(cacheDeleteCallback);
            cacheMap.statusListener = statusCallback;

            registerCache(filename, cacheMap);
            loadFile(filename);
        } else {
            map.deleteCallback = cacheDeleteCallback;
            map.statusListener = statusCallback;
            if (merge && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = filename;
    }

    /**
     * Marks the entry of uri STOPPED at progress, once its player has been stopped or released.
     */
    public final void stop(String uri, int progress) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            cacheMap.setProgress(uri, progress);
            cacheMap.setStatus(uri, CacheItem.CacheState.STOPPED);
        }
    }

    /**
     * Stores the progress only. The status is left as it is, unlike stop.
     */
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }
}
