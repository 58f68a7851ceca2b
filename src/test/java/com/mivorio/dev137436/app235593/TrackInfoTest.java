/*
 * Robolectric tests for the "Track info" action of the radio screen. Most tests open the activity,
 * wait until its playlist holds three entries, long-press a row, pick the first context-menu entry
 * and then read the sections of the dialog that appears. Live-stream lookups go to a local
 * HttpServer, which answers /7.html with the status code and page held in volatile fields, so its
 * handler thread sees values the test thread sets. A latch lets one test hold back the server's
 * reply while it cancels the loading dialog. Tags for remote and asset tracks come from
 * ShadowMediaMetadataRetriever entries registered before the lookup.
 */
package com.mivorio.dev137436.app235593;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Created fresh for each test; the assertTrue calls around runUntil show that it returns
     * whether the condition came true within the given milliseconds.
     */
    private ServiceHost host;
    private HttpServer server;
    /** What the test server answers to /7.html: status code and page. */
    private volatile int code = 200;
    private volatile String page = "";
    /**
     * Set by the handler thread on every request, so a non-null value shows that a request reached
     * the server.
     */
    private volatile String userAgent;
    /**
     * Blocks the handler only when openScreen(true) is used; it is counted down once, and a later
     * countDown on a zero latch has no effect.
     */
    private final CountDownLatch answer = new CountDownLatch(1);

    @Before
    public void startHost() {
        host = new ServiceHost();
    }

    @After
    public void stopServer() {
        // Lets a handler still waiting on the latch finish before the server stops, so no handler
        // thread stays blocked.
        answer.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    /** Opens the screen, and points the first station at a test server standing for its Shoutcast server. */
    private Radio19143 openScreen(boolean waitToAnswer) throws Exception {
        // Port 0 takes any free port; the real port is read back when the station URL is built.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Recorded before the wait, so the cancel test can see that the request arrived while
            // the reply is still held back.
            userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            try {
                if (waitToAnswer) {
                    answer.await();
                }
            } catch (InterruptedException ignored) {
            }
            // The page and code are read at reply time, so a test can change them between dialogs;
            // the byte length becomes the Content-Length.
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Radio19143 activity = Robolectric.buildActivity(Radio19143.class).setup().get();
        // The adapter and its playlist may not be ready when setup returns, so this polls for
        // three entries for up to 10000 ms.
        assertTrue(host.runUntil(() -> playlist(activity) != null && playlist(activity).size() == 3, 10000));
        // Only the host and port reach the handler, which serves /7.html, so the status page is
        // fetched from the station's server rather than from /radio1.
        playlist(activity).getItem(0).url = "http://localhost:" + server.getAddress().getPort() + "/radio1";
        return activity;
    }

    private static Playlist playlist(Radio19143 activity) {
        PlaylistAdapter adapter = (PlaylistAdapter) activity.recyclerView.getAdapter();
        // Null until the adapter is set, which the poll in openScreen relies on.
        return adapter == null ? null : adapter.playlist;
    }

    /** Long-presses a row and chooses "Track info" in its context menu. */
    private static void chooseTrackInfo(Radio19143 activity, int row) {
        // Without a measure and layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition would return null.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.recyclerView.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        MenuItem entry = menu.getItem(0);
        assertEquals("Track info", entry.getTitle().toString());
        activity.onContextItemSelected(entry);
    }

    /** Chooses "Track info" for a row and waits for the info dialog. */
    private Dialog trackInfo(Radio19143 activity, int row) {
        chooseTrackInfo(activity, row);
        // While loading, the latest dialog is a ProgressDialog, so this waits for a showing
        // AlertDialog.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return ShadowDialog.getLatestDialog();
    }

    /** The text of a section, or null when the section is hidden. */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Any visibility other than VISIBLE counts as hidden and gives null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void liveStreamShowsServerStatus() throws Exception {
        // Traced through the asserts: 3 listeners, 1 gives "Stream is online", peak 5, maximum 32,
        // 2 unique and 128 kbps; everything after the sixth comma, including its own comma, is the
        // song.
        page = "<html><body>3,1,5,32,2,128,Artist - Song, Part 2</body></html>";
        Radio19143 activity = openScreen(false);
        Dialog dialog = trackInfo(activity, 0);
        assertEquals("Radio One\n\nArtist - Song, Part 2", text(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (2 unique)\nPeak listeners: 5\n"
                + "Maximum listeners: 32\nBitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
        assertEquals("Live stream of the first station.", text(dialog, R.id.description_text));
        assertNull(text(dialog, R.id.artist_text));
        // The fetch must send a browser-style User-Agent.
        assertTrue(userAgent.startsWith("Mozilla/"));
    }

    /** A server error and a page that is no status line both leave the station's own title. */
    @Test
    public void failedFetchShowsTitle() throws Exception {
        Radio19143 activity = openScreen(false);
        // The first pass gets 404 with "Not found"; the second gets 200 with a page holding no
        // status line.
        code = 404;
        for (String reply : new String[] {"Not found", "<html><body>no status</body></html>"}) {
            page = reply;
            Dialog dialog = trackInfo(activity, 0);
            assertEquals("Radio One", text(dialog, R.id.title_text));
            assertNull(text(dialog, R.id.shoutcast_text));
            // Dismissed so that the next trackInfo waits for a new dialog instead of finding this
            // one still showing.
            dialog.dismiss();
            code = 200;
        }
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        Radio19143 activity = openScreen(false);
        String url = playlist(activity).getItem(2).url;
        // Keyed by the row's own URL, so the retriever returns these tags for that track; the
        // comma in the title must survive unchanged.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning, Recorded");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Presenters");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog dialog = trackInfo(activity, 2);
        assertEquals("Morning, Recorded", text(dialog, R.id.title_text));
        assertEquals("The Presenters", text(dialog, R.id.artist_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        // A tag with no entry leaves its section hidden.
        assertNull(text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheLoadingDialogCancelsTheLoader() throws Exception {
        page = "<html><body>3,1,5,32,2,128,Song</body></html>";
        Radio19143 activity = openScreen(true);
        chooseTrackInfo(activity, 0);
        // Once the User-Agent is seen, the handler is blocked on the latch and the loader is
        // mid-fetch.
        assertTrue(host.runUntil(() -> userAgent != null, 10000));
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        TrackInfoLoader loader = activity.trackInfoLoader;
        loading.cancel();
        // One step is enough to run the cancel handling.
        host.step();
        assertTrue(loader.isCancelled());
        assertFalse(loading.isShowing());
        answer.countDown();
        // After the reply is released, 500 ms gives a result time to arrive; the latest dialog
        // must still be the loading one, so no info dialog appears.
        host.runFor(500);
        assertTrue(ShadowDialog.getLatestDialog() == loading);
    }

    /**
     * An asset track's tags. The app has no assets, so the task reads a file that the test writes,
     * opened as the screen opens an asset: an AssetFileDescriptor.
     */
    @Test
    public void assetTaskReadsTagsAndClosesTheAsset() throws Exception {
        File file = temp.newFile("intro.wav");
        // The 64 zero bytes are never parsed: the shadow supplies the tags for this descriptor
        // range.
        Files.write(file.toPath(), new byte[64]);
        AtomicBoolean closed = new AtomicBoolean();
        // Records that the task closes the asset that it read.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64) {
            // Records the close without closing the underlying descriptor.
            @Override
            public void close() {
                closed.set(true);
            }
        };
        // Built from the same descriptor, offset and length the task receives, so the shadow's
        // entries match its data source.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        String[] expected = {"Intro", "Jingles", "The Band", "1999", "Pop"};
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_ARTIST, MediaMetadataRetriever.METADATA_KEY_YEAR,
                MediaMetadataRetriever.METADATA_KEY_GENRE};
        for (int i = 0; i < keys.length; i++) {
            ShadowMediaMetadataRetriever.addMetadata(source, keys[i], expected[i]);
        }
        AtomicReference<String[]> tags = new AtomicReference<>();
        // The callback's argument order (title, album, artist, year, genre) matches the order of
        // expected.
        new AssetMetadataTask((title, album, artist, year, genre) ->
                tags.set(new String[] {title, album, artist, year, genre})).execute(afd);
        assertTrue(host.runUntil(() -> tags.get() != null, 10000));
        assertArrayEquals(expected, tags.get());
        // Checked after the tags arrive: the task must close the asset it read.
        assertTrue(closed.get());
    }
}
