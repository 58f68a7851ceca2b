package com.mivorio.dev137436.app235593;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * files folder, in the foreground, and broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    public static final String BROADCAST_SAVED = "com.mivorio.dev137436.app235593.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app235593.AudioCacheSaver.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app235593.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startInForeground(this, R.id.audio_cache_saver_notification, R.string.audio_cache_saving);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                write(this, fileName, map);
                action = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        AudioCacheLoader.broadcastResult(this, action, intent);
    }

    /**
     * Writes map as JSON to fileName in the app's private files folder, where AudioCacheLoader
     * reads it.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        byte[] bytes = map.toJson().toString().getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(bytes);
        }
    }

    /**
     * Puts a service started with startForegroundService in the foreground with a quiet
     * notification on AudioCacheService's "audio_cache" channel, creating that channel if absent.
     */
    static void startInForeground(Service service, int notificationId, int titleId) {
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel("audio_cache") == null) {
            nm.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW));
        }
        Notification n = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(titleId))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        service.startForeground(notificationId, n);
    }
}
