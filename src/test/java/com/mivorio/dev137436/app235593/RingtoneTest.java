/*
 * Tests the service that makes an audio item the default ringtone, notification or alarm sound.
 * setUp starts a local HTTP server that serves a few bytes only at the path of the station list's
 * third track, and records the service's success and error broadcasts. set() starts the service
 * with one item and waits for the next broadcast. The tests then check, through RingtoneManager
 * and the media store, the file that was saved and its flag, or that a missing source ends in an
 * error.
 */
package com.mivorio.dev137436.app235593;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric provides the media store, RingtoneManager and local broadcasts; the HTTP server is a
 * real socket on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * The body the server sends, compared byte for byte with the saved file.
     */
    private static final byte[] WAV = "RIFF....WAVEfmt programme".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private ServiceHost host;
    /** The station list's recorded programme, served by this test's server. */
    private String programmeUrl;

    @Before
    public void setUp() throws Exception {
        // The test server answers only this path, taken from the third station entry.
        String entry = app.getResources().getStringArray(R.array.Radio19143_track_files)[2];
        String path = Uri.parse(entry).getPath();
        // Port 0 lets the system choose a free port, read back below to build programmeUrl.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals(path);
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // A length of -1 sends no body, which is how the 404 is answered.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? WAV.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(WAV);
                }
            }
        });
        server.start();
        // The same path on this server, so the service fetches the programme from the test.
        programmeUrl = "http://localhost:" + server.getAddress().getPort() + path;
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // Adds DEFAULT so broadcasts carrying that category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once.
        server.stop(0);
    }

    private Intent set(String url, String folder, int type) {
        AudioItem item = new AudioItem();
        item.title = "Morning Programme";
        item.url = url;
        // The type is "file", unlike the live streams in the station list.
        item.extras.type = "file";
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, folder);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Counting before startService means a broadcast that comes quickly is still caught.
        int before = broadcasts.size();
        app.startService(intent);
        assertTrue(host.runUntil(() -> broadcasts.size() > before, 10000));
        // The first broadcast after the count belongs to this request.
        return broadcasts.get(before);
    }

    @Test
    public void programmeBecomesEachDefaultSound() throws Exception {
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        // Each pass sets one of the three types, then reads its default URI back from the media
        // store.
        for (int i = 0; i < types.length; i++) {
            Intent done = set(programmeUrl, "Radio19143", types[i]);
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, done.getAction());
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            String[] columns = {MediaStore.MediaColumns.DATA, flags[i]};
            try (Cursor c = app.getContentResolver().query(uri, columns, null, null, null)) {
                assertTrue(c.moveToFirst());
                // DATA is the saved file's path; its parent folder must match the type's standard
                // directory.
                File file = new File(c.getString(0));
                assertEquals(dirs[i], file.getParentFile().getName());
                assertArrayEquals(WAV, Files.readAllBytes(file.toPath()));
                // The type's own flag column, e.g. IS_ALARM for alarms, must be 1.
                assertEquals(1, c.getInt(1));
            }
        }
        // Each type has its own default: the ringtone is not replaced by the later sounds.
        assertTrue(!RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)
                .equals(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM)));
    }

    @Test
    public void audioThatCannotBeHadBroadcastsError() {
        // A bare name is read as an asset, and this asset does not exist.
        Intent missingAsset = set("missing.wav", "Radio19143", RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, missingAsset.getAction());
        // The extra suffix misses the served path, so the server answers 404, which the error
        // message must contain.
        Intent missingRemote = set(programmeUrl + ".gone", "Radio19143", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, missingRemote.getAction());
        assertTrue(missingRemote.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("404"));
        // The failed download must leave no default notification sound.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
