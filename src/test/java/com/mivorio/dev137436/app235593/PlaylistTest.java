/*
 * Tests the station screen together with the playlist manager, then the Playlist and AudioItem
 * classes on their own. Screen tests start Radio19143 activities and wait on a ServiceHost until
 * the list shows three stations and the manager reports SAVED. A LocalBroadcastManager receiver
 * records which manager broadcasts arrive, so a test can tell whether the stations were expanded
 * or loaded. Every started screen is kept in a list and torn down after each test. The other tests
 * build a three-item playlist from the defaults and check moving between items, repeat and
 * shuffle, parcelling and URL comparison.
 */
package com.mivorio.dev137436.app235593;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.mivorio.dev137436.app235593.Playlist.AdvanceReason;
import com.mivorio.dev137436.app235593.Playlist.RepeatMode;
import com.mivorio.dev137436.app235593.Playlist.ShuffleMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric runs the activities, the services and the local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The recorder strips this prefix, so broadcasts holds bare names such as PLAYLIST_LOADED.
     */
    private static final String PREFIX = "com.mivorio.dev137436.app235593.Radio19143.PlaylistManager.broadcast.";
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().substring(PREFIX.length()));
        }
    };
    /**
     * Each screen started by startScreen, destroyed in stopScreens unless a test has already
     * removed it.
     */
    private final List<ActivityController<Radio19143>> screens = new ArrayList<>();

    /** LocalBroadcastManager is a static that outlives a test: leave no receiver in it. */
    @After
    public void stopScreens() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ActivityController<Radio19143> screen : screens) {
            // Screens a test has destroyed itself are taken out of the list first, so none is
            // destroyed twice.
            screen.pause().stop().destroy();
        }
    }

    private void record() {
        IntentFilter filter = new IntentFilter(PREFIX + "PLAYLIST_LOADED");
        filter.addAction(PREFIX + "PLAYLIST_EXPANDED");
        // A filter must list every category an intent carries; adding DEFAULT lets broadcasts
        // carrying it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    private static String rowText(RecyclerView list, int row, int id) {
        // getChildAt counts laid-out rows, which equal adapter positions here because the list is
        // unscrolled and all three rows are laid out.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Starts the screen and waits until it lists the three stations and the manager has saved them. */
    private RecyclerView startScreen(ServiceHost host) {
        // setup() takes the activity through create, start and resume, which makes it ask the
        // manager for its stations.
        ActivityController<Radio19143> screen = Robolectric.buildActivity(Radio19143.class).setup();
        screens.add(screen);
        final RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler);
        // Row count alone is not enough: the manager may still be saving after the rows appear.
        assertTrue(host.runUntil(() -> list.getChildCount() == 3
                && Radio19143_PlaylistManager.getStatus(screen.get()) == PlaylistManagerStatus.SAVED, 10000));
        assertEquals("Radio One", rowText(list, 0, R.id.playlist_row_title));
        assertEquals("Morning Programme", rowText(list, 2, R.id.playlist_row_title));
        return list;
    }

    @Test
    public void firstStartExpandsAndSavesTheStationsNextStartLoadsThem() {
        ServiceHost host = new ServiceHost();
        record();
        // No saved file exists yet, so the first start has to expand the stations and save them.
        startScreen(host);
        assertTrue(app.getFileStreamPath("Radio19143_playlist.json").exists());
        // contains, not equals: a screen that another test left started also answers the manager.
        assertTrue(broadcasts.contains("PLAYLIST_EXPANDED") && !broadcasts.contains("PLAYLIST_LOADED"));
        // Destroys the first screen and takes it out of the list before the second start.
        screens.remove(0).pause().stop().destroy();

        // Clears the list so only the second start's broadcasts are checked.
        broadcasts.clear();
        final RecyclerView list = startScreen(host);
        assertTrue(broadcasts.contains("PLAYLIST_LOADED") && !broadcasts.contains("PLAYLIST_EXPANDED"));
        Playlist shown = ((PlaylistAdapter) list.getAdapter()).playlist;
        // Marking row 1 as current and paused should show "Paused" in that row only; row 0 stays
        // blank.
        shown.setCurrentIndex(1);
        shown.playerState = AudioService.PlayerState.Paused;
        list.getAdapter().notifyDataSetChanged();
        assertTrue(host.runUntil(() -> "Paused".equals(rowText(list, 1, R.id.playlist_row_state)), 10000));
        assertEquals("", rowText(list, 0, R.id.playlist_row_state));
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerUntilExpanded() {
        ServiceHost host = new ServiceHost();
        startScreen(host);
        // Recording starts after the first expand, so only the refresh's broadcast is counted.
        record();
        Radio19143 screen = screens.get(0).get();
        final MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        screen.onOptionsItemSelected(refresh);
        // The refresh item's expanded action view is the spinner; it must collapse once expanding
        // is done.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(host.runUntil(() -> !refresh.isActionViewExpanded(), 10000));
        assertTrue(broadcasts.contains("PLAYLIST_EXPANDED"));
    }

    private static Playlist stations() {
        // Defaults give three items, indexed 0 to 2 below.
        return new Playlist.PlaylistBuilder("folder/id", "name").withDefaults(RuntimeEnvironment.getApplication()).build();
    }

    @Test
    public void moveToNextFollowsRepeatAndShuffle() {
        Playlist p = stations();
        // A new playlist moves to item 0 on its first advance.
        assertTrue(p.moveToNext(AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(1);
        p.repeatMode = RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 1 when the track ends, but a MANUAL advance still moves on, from 1
        // to 2.
        assertTrue(p.moveToNext(AdvanceReason.TRACK_ENDED));
        assertEquals(1, p.getCurrentIndex());
        assertTrue(p.moveToNext(AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        // At the last item a MANUAL advance returns false, even under ONE_TRACK.
        assertFalse(p.moveToNext(AdvanceReason.MANUAL));
        p.repeatMode = RepeatMode.OFF;
        assertFalse(p.moveToNext(AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps 2 to 0, and moveToPrevious wraps 0 back to 2.
        assertTrue(p.moveToNext(AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.moveToPrevious());
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = RepeatMode.OFF;
        p.setCurrentIndex(0);
        // With repeat OFF, moving back from 0 fails.
        assertFalse(p.moveToPrevious());

        p.shuffleMode = ShuffleMode.SHUFFLE;
        boolean[] seen = new boolean[3];
        // Fifty shuffled advances must each land on a valid index other than the current one, and
        // between them must reach all three items.
        for (int i = 0; i < 50; i++) {
            int before = p.getCurrentIndex();
            assertTrue(p.moveToNext(AdvanceReason.TRACK_ENDED));
            assertTrue(p.isCurrentIndex(p.getCurrentIndex()));
            assertNotEquals(before, p.getCurrentIndex());
            seen[p.getCurrentIndex()] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }

    @Test
    public void audioItemSurvivesAParcelAndComparesByUrl() {
        AudioItem item = stations().getItem(0);
        item.album = "Album";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Reading must start where writing began, so the position is reset to 0.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertNotSame(item, copy);
        assertEquals(item, copy);
        assertEquals(item.hashCode(), copy.hashCode());
        assertTrue(copy.extras.isLiveStream() && copy.isRemote() && copy.isDownloadable() && !copy.isAsset());

        // The copy's URL differs only by a leading space, case and a trailing slash, and its title
        // differs too: equals fails, but same() still matches them.
        copy.url = " " + item.url.toUpperCase() + "/";
        copy.title = "Other";
        assertNotEquals(item, copy);
        assertTrue(AudioItem.same(item, copy));
        AudioItem asset = new AudioItem();
        // A bare file name counts as an asset, not remote, and is not the same as the station.
        asset.url = "intro.mp3";
        assertTrue(asset.isAsset() && !asset.isRemote() && !AudioItem.same(item, asset));
    }
}
