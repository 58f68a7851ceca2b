/*
 * Tests the playlist manager service by sending it LOAD, EXPAND, SAVE and CANCEL requests as
 * intents and checking the status it ends in and the playlist it makes current. Each request goes
 * through startService, and the test waits on the shared ServiceHost until the static status
 * reaches the expected value. The first test writes a playlist file with EXPAND and then reads it
 * back twice with LOAD, so those calls must run in that order. The second test covers the failure
 * statuses and the cancel path, where the cancel has to be handled before the work requests.
 */
package com.mivorio.dev137436.app235593;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Uses Robolectric so the service, app files and string-array resources run without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Request names such as LOAD or EXPAND are appended to this prefix to form the intent action.
     */
    private static final String ACTION = "com.mivorio.dev137436.app235593.Radio19143.PlaylistManager.action.";
    /**
     * Extra names are appended to this prefix, e.g. EXTRA + "FILENAME".
     */
    private static final String EXTRA = "com.mivorio.dev137436.app235593.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();

    /**
     * Every request names its file through the FILENAME extra, even SAVE with an empty name.
     */
    private Intent request(String action, String filename) {
        Intent i = new Intent(ACTION + action, null, app, Radio19143_PlaylistManager.class);
        i.putExtra(EXTRA + "FILENAME", filename);
        return i;
    }

    private Intent load(String filename, long maxAge) {
        // MAX_AGE_MILLISECS decides between FRESH and STALE: 0 ends in FRESH right after saving,
        // while 10 after a wait ends in STALE.
        return request("LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The reloadPlaylist request: the base playlist goes through setCurrentPlaylist. */
    private Intent expand(String filename) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Radio19143/radio_playlist_235593_137436_19143";
        // Runs when expand() is called, not when the intent is started, so the caller can read the
        // base playlist before the request is handled.
        Radio19143_PlaylistManager.setCurrentPlaylist(builder.build());
        return request("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio19143_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio19143_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio19143_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio19143_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the request and waits for the status it ends in (each differs from the one before). */
    private void run(Intent request, PlaylistManagerStatus expected) {
        app.startService(request);
        // Waits first and asserts after, so a timeout fails with both statuses in the message.
        host.runUntil(() -> Radio19143_PlaylistManager.getStatus(app) == expected, 10000);
        assertEquals(expected, Radio19143_PlaylistManager.getStatus(app));
    }

    @Test
    public void expandSavesAndLoadReadsItBackUntilItIsStale() {
        // expand() has to run before the next line, which reads the base playlist it just
        // installed.
        Intent expand = expand("list.json");
        Playlist base = Radio19143_PlaylistManager.getCurrentPlaylist();
        run(expand, PlaylistManagerStatus.SAVED);
        Playlist expanded = Radio19143_PlaylistManager.getCurrentPlaylist();
        // Expanding makes a new playlist object that still matches the base and holds the three
        // items from the resource arrays.
        assertNotSame(base, expanded);
        assertTrue(expanded.matches(base));
        // The expected folder is the part of the base path before the slash.
        assertEquals("Radio19143", expanded.folder);
        assertEquals(3, expanded.size());

        run(load("list.json", 0), PlaylistManagerStatus.FRESH);
        // FRESH is set just before the loaded playlist becomes current.
        assertTrue(host.runUntil(() -> Radio19143_PlaylistManager.getCurrentPlaylist() != expanded, 10000));
        Playlist loaded = Radio19143_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(base));
        assertEquals(expanded.folder, loaded.folder);
        // Items that survive the save and load must equal the expanded ones.
        assertEquals(expanded.items, loaded.items);

        // Waiting 50 lets the saved file age past the 10 allowed in the next load.
        host.runFor(50);
        run(load("list.json", 10), PlaylistManagerStatus.STALE);
    }

    @Test
    public void missingBadOrUnnamedFilesAndCancelEndInTheirStatus() throws IOException {
        // A file that was never written ends in NOT_FOUND.
        run(load("missing.json", 0), PlaylistManagerStatus.NOT_FOUND);
        // Mode 0 is Context.MODE_PRIVATE; the file holds an unfinished JSON object.
        try (FileOutputStream out = app.openFileOutput("bad.json", 0)) {
            out.write("{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
        }
        run(load("bad.json", 0), PlaylistManagerStatus.ERROR_LOADING);
        // An empty filename cannot be saved, which ends in ERROR_SAVING.
        run(request("SAVE", ""), PlaylistManagerStatus.ERROR_SAVING);

        // A cancel that reaches the service (main thread) while its worker takes up requests.
        Radio19143_PlaylistManager manager = host.service(Radio19143_PlaylistManager.class);
        // onStartCommand and onHandleIntent are called directly on this thread, so the cancel is
        // certain to come before both requests.
        manager.onStartCommand(new Intent(ACTION + "CANCEL", null, app, Radio19143_PlaylistManager.class), 0, 1);
        manager.onHandleIntent(load("missing.json", 0));
        // Without the cancel this load of a missing file would end in NOT_FOUND.
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, Radio19143_PlaylistManager.getStatus(app));
        manager.onHandleIntent(expand("list.json"));
        // The cancel still holds for the next request, so the expand is cancelled too.
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, Radio19143_PlaylistManager.getStatus(app));

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "name");
        builder.cancel();
        // A cancelled builder gets no default items, while an uncancelled one gets three.
        assertEquals(0, builder.withDefaults(app).build().size());
    }
}
