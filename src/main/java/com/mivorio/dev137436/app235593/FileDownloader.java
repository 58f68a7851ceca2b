/*
 * An IntentService that downloads one URL at a time into a file and reports each stage as a local
 * broadcast that carries the starting intent's extras. onHandleIntent reads the request and calls
 * downloadFile, which holds a Wi-Fi lock, opens the connection through HttpDownloader and streams
 * the body, while DownloadProgressListener sends progress broadcasts. Cancel requests are matched
 * in onStartCommand before they reach the queue, and they set volatile flags that the download
 * thread and the listener read; onDestroy sets the same flags. Each run ends with a cancelled,
 * downloaded or error broadcast, or with none if nothing applies.
 */
package com.mivorio.dev137436.app235593;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev137436.app235593.FileDownloader.action.CANCEL";

    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app235593.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app235593.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app235593.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app235593.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev137436.app235593.FileDownloader.broadcast.PROGRESS";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app235593.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app235593.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev137436.app235593.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app235593.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app235593.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app235593.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app235593.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app235593.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app235593.extra.TOTAL_BYTES";

    /**
     * Describe the request now running: onHandleIntent writes them on the worker thread and
     * onStartCommand reads them on the main thread to match cancel requests, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * cancelReported records that onStartCommand already sent the cancelled broadcast, so
     * onHandleIntent does not send a second one.
     */
    private volatile boolean cancelled;
    private volatile boolean cancelReported;

    /**
     * Set in onCreate and used by every send method, so broadcasts stay inside this app's process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download in downloadFile; onStartCommand and onDestroy set its flag to
     * stop an ongoing transfer.
     */
    volatile DownloadProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when an existing file is kept, and null for missing
     * arguments or after an IOException. A directory target gets a name guessed from the URL, e.g.
     * target "/sdcard/dl" with URL ".../a.pdf" becomes "/sdcard/dl/a.pdf".
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, filename);
        }

        // An existing file is returned untouched, with no network access and no DOWNLOADING
        // broadcast, and onHandleIntent then reports it as downloaded.
        if (!overwrite && toFile.exists()) {
            // bail out
            return toFile;
        }

        // Without reference counting a single release frees the lock whatever the number of
        // acquires; if acquire throws, the error is logged and the download goes ahead without the
        // lock.
        WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toFilePath = toFile.getAbsolutePath();
            // Sent before the connection opens, with the resolved absolute path rather than the
            // requested one.
            sendInitBroadcast(fromUri, toFilePath, originalIntent);

            // The listener gets a copy of the intent, whose extras go into every progress
            // broadcast.
            listener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            HttpURLConnection connection = HttpDownloader.open(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                // Rejecting the content type as FileNotFoundException routes it through the
                // IOException handler below: an error broadcast and a null result.
                if (unacceptableMimeTypes != null && HttpDownloader.hasUnacceptableType(connection, unacceptableMimeTypes)) {
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                HttpDownloader.download(connection, toFile, listener);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // A null result keeps onHandleIntent from sending a downloaded broadcast.
            toFile = null;
            sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return toFile;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a transfer in progress when the service is destroyed, since publishProgress then
        // returns true.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests were handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // An absent timestamp reads as 0, which onStartCommand treats as matching any cancel;
        // overwrite defaults to true.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation is checked first, so a cancelled run reports cancelled even when a file was
        // returned, unless onStartCommand has already reported it.
        if (cancelled) {
            if (!cancelReported) {
                sendCancelledBroadcast(fromUri, intent);
            }
        } else if (file != null) {
            sendDoneBroadcast(fromUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel is rejected only when it is older than the running request: cancel 5
                // against running 7 fails, 7 against 7 or 9 against 7 matches, and 0 on either
                // side always matches.
                boolean sameDownload = (0 == cancelTimestamp || 0 == timestamp || !(cancelTimestamp < timestamp));
                // a cancel request without a URI cancels whatever is downloading
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && sameDownload)) {
                    // Flags are set before the broadcast so the worker thread sees the cancel and
                    // skips its own cancelled broadcast; stopSelf then asks the service to stop.
                    cancelled = true;
                    cancelReported = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }

                    sendCancelledBroadcast(fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, cancel requests included, is still handed to the service queue, which
        // skips cancel requests.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Copies the original extras first, then overwrites the URI and path so they reflect this
     * download.
     */
    private void sendInitBroadcast(String originalFromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, originalFromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The path is the final file, which differs from the requested one when a directory was given.
     */
    private void sendDoneBroadcast(String originalFromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, originalFromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Extras are copied from the intent itself; no path is included.
     */
    private void sendCancelledBroadcast(String originalFromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, originalFromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message comes from the caught exception or a string resource and may be null.
     */
    private void sendErrorBroadcast(String originalFromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, originalFromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * HttpDownloader callback for one download; its cancelled flag is separate from the service's
     * and is set alongside it.
     */
    private final class DownloadProgressListener implements HttpDownloader.ProgressListener {
        private long totalBytes;
        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, at least 2 MiB: 100 MiB gives 5 MiB, 10 MiB gives 0.5 MiB
            // raised to 2 MiB, and a total of 0 gives 2 MiB.
            return (int) Math.max(totalBytes * 0.05, 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean publishProgress(long progressBytes) {
            // No progress broadcast is sent once cancelled; the flag is returned so HttpDownloader
            // learns of the cancel.
            if (!cancelled) {
                FileDownloader.this.sendProgressBroadcast(fromUri, progressBytes, totalBytes, intent);
            }

            return cancelled;
        }
    }

    /**
     * totalBytes is whatever setTotalBytes last received, 0 if it was never called.
     */
    private void sendProgressBroadcast(String originalFromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, originalFromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }
}
