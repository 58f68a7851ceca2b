package com.mivorio.dev137436.app235593;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Makes an item's audio the ringtone, notification sound or alarm sound: copies it into the
 * public folder of that kind, registers it with MediaStore as that kind, makes it the default and
 * broadcasts RINGTONE_SET locally, or ERROR with a message when any step fails.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev137436.app235593.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev137436.app235593.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev137436.app235593.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app235593.SetRingtoneService.ERROR_MESSAGE";

    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev137436.app235593.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app235593.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        try {
            if (item == null || item.url == null) {
                throw new IllegalArgumentException(getString(R.string.error_invalid_parameters));
            }
            String directory = directoryFor(type);
            String name = URLUtil.guessFileName(item.url, null, null);
            // From Android 10 MediaStore writes the public folders and will not take a path: the
            // audio goes through the cache into the item that it makes.
            boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            File file = new File(scoped ? getCacheDir() : Environment.getExternalStoragePublicDirectory(directory), name);
            String mimeType = copy(item, folder, file);
            Uri uri = scoped ? insert(file, directory, item.title, mimeType, type) : register(file, item.title, mimeType, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            send(new Intent(BROADCAST_RINGTONE_SET));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            Intent error = new Intent(BROADCAST_ERROR);
            error.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
            send(error);
        }
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Writes the item's audio to file: a remote item is downloaded, any other is the asset at
     * folder + "/" + url (the url alone when folder is empty). Returns its MIME type, from the
     * file name or else from the server.
     */
    private String copy(AudioItem item, String folder, File file) throws IOException {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        file.getParentFile().mkdirs();
        if (item.isRemote()) {
            HttpURLConnection connection = HttpDownloader.open(item.url, "audio/*", null, 30000, 60000);
            if (mimeType == null) {
                mimeType = connection.getContentType();
            }
            HttpDownloader.download(connection, file, new HttpDownloader.ProgressListener() {
                @Override
                public int getChunkSize() {
                    return Integer.MAX_VALUE;
                }

                @Override
                public void setTotalBytes(long totalBytes) {
                }

                @Override
                public boolean publishProgress(long progressBytes) {
                    return false;
                }
            });
        } else {
            String path = folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url;
            try (InputStream in = getAssets().open(path); OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
        }
        return mimeType;
    }

    /** Inserts file into MediaStore as a sound of the given type only. */
    private Uri register(File file, String title, String mimeType, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = soundValues(file, title, mimeType, type);
        values.put(MediaStore.MediaColumns.DATA, path);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        return checkInserted(getContentResolver().insert(contentUri != null ? contentUri : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values), path);
    }

    /**
     * Has MediaStore make a sound of the given type only in the public directory, writes the
     * cached file into it and deletes the cached file.
     */
    private Uri insert(File cached, String directory, String title, String mimeType, int type) throws IOException {
        ContentValues values = soundValues(cached, title, mimeType, type);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, cached.getName());
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        Uri uri = checkInserted(getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values), directory + "/" + cached.getName());
        try (InputStream in = new FileInputStream(cached); OutputStream out = getContentResolver().openOutputStream(uri)) {
            copy(in, out);
        } finally {
            cached.delete();
        }
        return uri;
    }

    private ContentValues soundValues(File file, String title, String mimeType, int type) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title != null ? title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
    }

    private static Uri checkInserted(Uri uri, String path) throws IOException {
        if (uri == null) {
            throw new IOException("MediaStore did not register " + path);
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
