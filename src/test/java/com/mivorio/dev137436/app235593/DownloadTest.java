/*
 * Checks FileDownloader's broadcasts and output files against a local HttpServer. The server
 * declares SIZE bytes, writes half and flushes, and for /slow paths counts down entered and waits
 * on release before writing the rest; .html paths are typed text/html, which download() always
 * lists as unacceptable. download() starts the service and returns its intent, so a test can reuse
 * the URI for a cancel. Broadcasts are kept in arrival order in received, and actions() turns them
 * into action suffixes that tests compare as a sequence.
 */
package com.mivorio.dev137436.app235593;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** FileDownloader against a server of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String P = "com.mivorio.dev137436.app235593.";
    /**
     * 5000 bytes, written as 2500 and 2500 around the /slow wait.
     */
    private static final int SIZE = 5000;

    private final ServiceHost host = new ServiceHost();
    private final List<Intent> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counted down once a /slow response has sent its first half, so the test knows the download
     * is under way.
     */
    private final CountDownLatch entered = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SIZE / 2]);
                // Pushes the first half out before any wait, so the client sees data on a still
                // open stream.
                out.flush();
                if (exchange.getRequestURI().getPath().startsWith("/slow")) {
                    entered.countDown();
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[SIZE - SIZE / 2]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // Download folder under the app cache dir, made here because tests pass it as TO_PATH.
        dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl");
        dir.mkdirs();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(FileDownloader.class.getName() + ".broadcast." + a);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        server.stop(0);
    }

    private Intent download(String path, String toPath) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        i.putExtra(FileDownloader.EXTRA_FROM_URI, "http://localhost:" + server.getAddress().getPort() + path);
        i.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        i.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(List.of("text/html")));
        RuntimeEnvironment.getApplication().startService(i);
        return i;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // Iterating a synchronizedList needs its lock held by hand; the copy lets callers use the
        // result without it.
        synchronized (received) {
            for (Intent i : received) {
                // FileDownloader.class.getName() + ".broadcast.PROGRESS" gives "PROGRESS".
                actions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    @Test
    public void downloadsIntoFolderWithProgress() {
        // TO_PATH is a folder here, so the file is named from the URL, giving dl/song.mp3.
        download("/song.mp3", dir.getPath());
        assertTrue(host.runUntil(() -> actions().contains("DOWNLOADED"), 10000));
        // Exactly one PROGRESS, which is why received.get(1) below is that broadcast; its bytes
        // and its total are both SIZE, 5000.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        assertEquals(SIZE, received.get(1).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(SIZE, received.get(1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        File file = new File(dir, "song.mp3");
        assertEquals(file.getPath(), received.get(2).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertEquals(SIZE, file.length());
    }

    @Test
    public void refusesHtmlAndMissingParameters() {
        // The HTML reply gets as far as DOWNLOADING and is then refused by MIME type, leaving no
        // file.
        download("/page.html", new File(dir, "page.mp3").getPath());
        assertTrue(host.runUntil(() -> actions().contains("ERROR"), 10000));
        assertEquals(List.of("DOWNLOADING", "ERROR"), actions());
        assertFalse(new File(dir, "page.mp3").exists());

        received.clear();
        // A null TO_PATH fails before any DOWNLOADING broadcast is sent.
        download("/song.mp3", null);
        assertTrue(host.runUntil(() -> actions().contains("ERROR"), 10000));
        assertEquals(List.of("ERROR"), actions());
        assertEquals("Invalid parameters.", received.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile() throws Exception {
        Intent request = download("/slow.mp3", new File(dir, "slow.mp3").getPath());
        // Waits until the server holds the body midway, 2500 of 5000 bytes sent.
        assertTrue(host.runUntil(() -> entered.getCount() == 0, 10000));
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, RuntimeEnvironment.getApplication(), FileDownloader.class);
        // The cancel names the same URI as the running request.
        cancel.putExtra(FileDownloader.EXTRA_FROM_URI, request.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        RuntimeEnvironment.getApplication().startService(cancel);
        // The cancel is stepped in before the rest of the body is released, so the download cannot
        // finish first.
        host.step();
        release.countDown();
        assertTrue(host.runUntil(() -> actions().contains("CANCELLED"), 10000));
        // A further second gives any late CANCELLED or DOWNLOADED time to show up.
        host.runFor(1000);
        assertEquals(1, Collections.frequency(actions(), "CANCELLED"));
        assertFalse(actions().contains("DOWNLOADED"));
        assertFalse(new File(dir, "slow.mp3").exists());

        // A cancel without extras cancels whatever is downloading, here nothing; it is no download.
        RuntimeEnvironment.getApplication().startService(
                new Intent(FileDownloader.ACTION_CANCEL, null, RuntimeEnvironment.getApplication(), FileDownloader.class));
        host.runFor(500);
        // The cancel without extras adds one CANCELLED, 2 in all, and no ERROR.
        assertEquals(2, Collections.frequency(actions(), "CANCELLED"));
        assertFalse(actions().contains("ERROR"));
    }
}
