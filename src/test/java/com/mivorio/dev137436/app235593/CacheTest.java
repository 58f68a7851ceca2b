/*
 * Drives AudioCacheService and its helpers end to end under Robolectric, against a local
 * HttpServer that answers any path with SIZE zero bytes typed audio/mpeg and holds back the body
 * of /slow paths until release is counted down. Requests go in as started-service intents, mostly
 * built by cacheIntent, and results come back as local broadcasts whose action suffixes the
 * receiver stores in received. await removes one matching entry, so each await needs a broadcast
 * of its own. Tests then check the service's cache map, the files on disk and saved cache files.
 * url() works only after setUp, since the port is known only once the server has bound.
 */
package com.mivorio.dev137436.app235593;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app235593.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The audio cache service, its loader, saver and updater, with a server of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String P = "com.mivorio.dev137436.app235593.";
    /**
     * Body length the server both declares and writes; downloaded files are checked against it.
     */
    private static final int SIZE = 3000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * s is the service instance host gives; tests call its methods directly and also see the
     * effects of startService intents in its state.
     */
    private final AudioCacheService s = host.service(AudioCacheService.class);
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps the text after the last dot, so P + "AudioCache.broadcast.SAVED" is stored as
            // "SAVED".
            received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    /**
     * Holds back the body of /slow requests; tearDown counts it down so a stalled handler ends at
     * once rather than after its 10 s limit.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the one actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Headers with the full length go out before any wait, so a /slow download starts and
            // then stalls.
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[SIZE]);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared when it threw.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // An intent carrying CATEGORY_DEFAULT matches a filter only if the filter lists that
        // category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Counted down first so a stalled /slow handler can finish before the server stops.
        release.countDown();
        // LocalBroadcastManager is one instance per process, so a receiver left registered would
        // also collect the next test's broadcasts.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        s.onDestroy();
        server.stop(0);
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private Intent cacheIntent(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    /**
     * List.remove drops only the first equal entry; assertTrue fails with the action as its
     * message if runUntil returns false within its 10000 limit.
     */
    private void await(String action) {
        assertTrue(action, host.runUntil(() -> received.remove(action), 10000));
    }

    @Test
    public void downloadIsPinnedThenAlreadyInCacheThenDeleted() {
        String url = url("/song.mp3");
        // The service is expected to send this broadcast when the download ends; the test finds
        // its action among the app's broadcast intents.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(cacheIntent("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay));
        await("DOWNLOADED");
        String path = s.getPath(url);
        // The file takes the last segment of the URL as its name, inside the map's directory.
        assertEquals(new File(s.cacheMap.getDirectory(), "song.mp3").getPath(), path);
        assertEquals(SIZE, new File(path).length());
        assertTrue(s.getItem(url).pinned);
        assertEquals(CacheState.DOWNLOADED, s.getItem(url).status);
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second DOWNLOAD of a cached URL answers ALREADY_IN_CACHE instead of fetching, sets
        // status READY and leaves the foreground.
        app.startService(cacheIntent("DOWNLOAD", url));
        await("ALREADY_IN_CACHE");
        assertEquals(CacheState.READY, s.getItem(url).status);
        assertTrue(shadowOf(s).isForegroundStopped());

        app.startService(cacheIntent("DELETE", url));
        await("DELETED");
        assertFalse(new File(path).exists());
        assertFalse(s.getItem(url).pinned);
    }

    @Test
    public void savedCacheFileLoadsBackEveryEntry() {
        // Two entries differ in every saved field: a has a createPath path, a pin and DOWNLOADED;
        // b has STOPPED, progress 42 and a path outside the cache directory.
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        AudioCacheMap map = s.cacheMap;
        map.setPath(a, map.createPath(a));
        map.setPinned(a, true);
        map.setStatus(a, CacheState.DOWNLOADED);
        map.setStatus(b, CacheState.STOPPED);
        map.setProgress(b, 42);
        map.setPath(b, "/elsewhere/b.mp3");
        // SAVE_CACHE carries no URI; the file name comes from FILENAME.
        app.startService(cacheIntent("SAVE_CACHE", null).putExtra(P + "extra.FILENAME", "t.dat"));
        await("SAVED");

        // Forget the map, then switch to the file as Radio19143's cacheConnection does.
        AudioCacheService.registerCache("t.dat", null);
        s.setCurrentFile("t.dat", false);
        await("LOADED");
        // A new map object, so the equal fields below come from the file and not from a shared
        // instance.
        assertNotSame(map, s.cacheMap);
        for (String uri : new String[] {a, b}) {
            CacheItem saved = map.getItem(uri);
            CacheItem loaded = s.getItem(uri);
            assertEquals(saved.status, loaded.status);
            assertEquals(saved.pinned, loaded.pinned);
            assertEquals(saved.progress, loaded.progress);
            assertEquals(map.getPath(uri), s.getPath(uri));
        }

        // A LOAD_CACHE of a file that is not the current one makes it current.
        app.startService(cacheIntent("SAVE_CACHE", null).putExtra(P + "extra.FILENAME", "u.dat"));
        await("SAVED");
        app.startService(cacheIntent("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", "u.dat"));
        await("LOADED");
        assertEquals("u.dat", s.currentFileName);
    }

    @Test
    public void changeDuringASaveIsSavedNextTime() throws Exception {
        // deliverStartedServices hands the SAVE_CACHE to the service, and the 5 ms sleep gives
        // that save time to start before setStatus changes the map.
        app.startService(cacheIntent("SAVE_CACHE", null).putExtra(P + "extra.FILENAME", "t.dat"));
        host.deliverStartedServices();
        Thread.sleep(5);
        s.setStatus(url("/a.mp3"), CacheState.DOWNLOADED);
        await("SAVED");
        // With ONLY_IF_CHANGED, a second SAVED shows the change made during the first save was
        // still counted as unsaved.
        app.startService(cacheIntent("SAVE_CACHE", null).putExtra(P + "extra.FILENAME", "t.dat")
                .putExtra(P + "extra.ONLY_IF_CHANGED", true));
        await("SAVED");
    }

    @Test
    public void deleteThatEndsAfterTheServiceIsDestroyedStillResetsTheEntry() throws Exception {
        String url = url("/kept.mp3");
        AudioCacheMap map = s.cacheMap;
        // A real file at the cache path, so delete has something to remove.
        File file = new File(map.createPath(url));
        file.getParentFile().mkdirs();
        file.createNewFile();
        map.setPath(url, file.getPath());
        map.setPinned(url, true);
        // onDestroy is called straight after delete is accepted, and DELETED is still expected
        // afterwards.
        assertTrue(s.delete(url));
        s.onDestroy();
        await("DELETED");
        assertFalse(file.exists());
        // map is the instance taken before onDestroy, so the reset is checked on the map the entry
        // lived in.
        assertFalse(map.getItem(url).pinned);
    }

    @Test
    public void downloadForAnotherCacheIsRecordedThereThenMergedIn() throws Exception {
        String url = url("/other.mp3");
        // FileDownloader is started directly, with AUDIO_CACHE_FILENAME naming a cache file that
        // is not the service's current one.
        app.startService(new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TO_PATH", s.cacheMap.createPath(url))
                .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
        await("DOWNLOADED");
        // The service's own map gets no entry; the record lands in other.dat instead.
        assertFalse(s.isDownloaded(url));
        CacheItem recorded = AudioCacheLoader.read(app, "other.dat").getItem(url);
        assertEquals(CacheState.DOWNLOADED, recorded.status);
        assertTrue(recorded.pinned);
        assertEquals("other.mp3", recorded.fileName);

        // MERGE_AND_DELETE folds other.dat into the current map and then removes the file.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "other.dat")
                .putExtra(P + "extra.MERGE_AND_DELETE", true));
        await("LOADED");
        assertTrue(s.getItem(url).pinned);
        assertEquals(s.cacheMap.createPath(url), s.getPath(url));
        // The file may go only some time after LOADED, hence the wait.
        assertTrue(host.runUntil(() -> !app.getFileStreamPath("other.dat").exists(), 5000));
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other.dat", false));
    }

    /**
     * Builds a context item with the row index as item id and group as group id, the two values
     * onContextItemSelected receives.
     */
    private static RoboMenuItem row(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        return item;
    }

    @Test
    public void screenHandlersReachTheBoundCacheAndSyncUnpinsGoneFiles() {
        // External storage is reported mounted before the screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Radio19143> controller = Robolectric.buildActivity(Radio19143.class).setup();
        Radio19143 activity = controller.get();
        assertTrue(host.runUntil(() -> activity.recyclerView.getAdapter() != null
                && activity.recyclerView.getAdapter().getItemCount() == 3, 10000));
        Playlist playlist = ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist;
        // Row 2 is pointed at the test server by assigning the url field of the shared playlist
        // item.
        String url = playlist.getItem(2).url = url("/programme.wav");
        activity.onContextItemSelected(row(11, 2));
        await("DOWNLOADED");
        assertTrue(new File(s.getPath(url)).exists());

        // Rebinding runs CacheSyncTask: an entry whose file is gone is unpinned, a kept one stays.
        String live = playlist.getItem(0).url;
        // live gets a pinned entry whose path names no file.
        s.cacheMap.setPath(live, "gone.mp3");
        s.setPinned(live, true);
        // Stopping and starting the screen rebinds it to the service.
        controller.stop().start();
        assertTrue(host.runUntil(() -> !s.getItem(live).pinned, 10000));
        assertTrue(s.getItem(url).pinned);

        activity.onContextItemSelected(row(19, 2));
        await("DELETED");
        assertFalse(new File(s.cacheMap.createPath(url)).exists());

        // /slow.wav stalls after its headers, keeping the status at DOWNLOADING long enough for
        // the next item to cancel it.
        String slow = playlist.getItem(2).url = url("/slow.wav");
        activity.onContextItemSelected(row(12, 2));
        assertTrue(host.runUntil(() -> s.cacheMap.getStatus(slow) == CacheState.DOWNLOADING, 10000));
        activity.onContextItemSelected(row(13, 2));
        assertTrue(host.runUntil(() -> s.cacheMap.getStatus(slow) == CacheState.CANCELLED, 10000));
    }
}
