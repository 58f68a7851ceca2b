/*
 * Drives the Radio19143 screen and AudioService together under Robolectric, with ShadowMediaPlayer
 * standing in for real playback and host used to step work and move the clock. setUp builds the
 * screen, takes the service host gives and waits until the list shows three rows and the service
 * holds a playlist. Tests act as a user would, through row taps, button clicks, options and
 * context items. They then check the service's state, view text and visibility, the order of
 * STATE_CHANGED broadcasts in states, the foreground notification, toasts and saved preferences.
 */
package com.mivorio.dev137436.app235593;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mivorio.dev137436.app235593.AudioService.PlayerState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the extra names; STATE, TRACK_INDEX, PLAYLIST_ID and PLAYLIST_LOAD_INTENT are
     * appended to it.
     */
    private static final String EXTRA = "com.mivorio.dev137436.app235593.extra.";

    private ServiceHost host;
    private ActivityController<Radio19143> controller;
    private Radio19143 activity;
    private AudioService service;
    private RecyclerView recycler;
    private MediaPlayer lastPlayer;
    private final List<String> states = new ArrayList<>();
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            states.add(intent.getStringExtra(EXTRA + "STATE"));
        }
    };

    @Before
    public void setUp() {
        host = new ServiceHost();
        // Records each MediaPlayer as it is created, so lastPlayer is the newest one and its
        // shadow can be driven or inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);
        controller = Robolectric.buildActivity(Radio19143.class).setup();
        activity = controller.get();
        service = host.service(AudioService.class);
        IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app235593.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(stateReceiver, filter);
        recycler = activity.findViewById(R.id.recycler);
        // Tests use both the rows and the service's playlist right away, so setUp waits for both.
        assertTrue(host.runUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == 3
                && service.getPlaylist() != null, 10000));
    }

    /** LocalBroadcastManager outlives the test: the receivers, the screen's too, must go with it. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(stateReceiver);
        // Takes the screen through pause, stop and destroy so it lets go of what it registered.
        controller.pause().stop().destroy();
    }

    @Test
    public void tappingRowPlaysItAndScreenShowsTitlePauseAndTime() {
        tap(0);
        // Only these two states: tap waited for playing and nothing else came.
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertEquals("Radio One", text(R.id.track_title));
        assertShown(R.id.pause, R.id.play);
        assertEquals(PlayerState.Playing, service.getPlaylist().playerState);
        assertTrue(service.isStreaming());
        assertEquals("Radio One", shadowOf(service).getLastForegroundNotification().extras
                .getString(Notification.EXTRA_TITLE));
        assertEquals(activity.getString(R.string.playlist_row_playing),
                ((TextView) rowView(0).findViewById(R.id.playlist_row_state)).getText().toString());
        // 5500 ms reads 0:05, since only whole seconds count: 5500 / 1000 = 5.
        host.advanceClock(5500);
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksResumeGoesOnAndStopResets() {
        tap(0);
        host.advanceClock(3000);
        click(R.id.pause);
        // Position taken at the pause, to show it does not move while paused.
        int position = service.getPosition();
        assertEquals(PlayerState.Paused, service.getState());
        assertShown(R.id.play, R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        // While paused the time view goes invisible after 500 ms and visible again after another
        // 500.
        host.advanceClock(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        host.advanceClock(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals(position, service.getPosition());

        click(R.id.play);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
        assertShown(R.id.pause, R.id.play);
        host.advanceClock(1000);
        // 3000 ms before the pause plus 1000 after resuming makes 4 s, shown as 0:04.
        assertEquals("0:04", text(R.id.time_current));

        click(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
        // Stop sets the position to -1, and the time view reads 0:00.
        assertEquals(-1, service.getPosition());
        assertEquals("0:00", text(R.id.time_current));
        assertShown(R.id.play, R.id.pause);

        tap(1);
        // The options-menu stop goes to the service; step lets it act before the check.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.step();
        assertEquals(PlayerState.Stopped, service.getPlaylist().playerState);
    }

    @Test
    public void contextMenuPlaysPausesStopsAndReleasesTheRowItActsOn() {
        contextItem(14, 1);
        assertTrue(host.runUntil(service::isPlaying, 10000));
        assertEquals("Radio Two", service.getNowPlayingText());
        // Sent for row 0 while row 1 plays, this group leaves playback going; sent for row 1 it
        // pauses.
        contextItem(16, 0);
        assertTrue(service.isPlaying());
        contextItem(16, 1);
        assertTrue(service.isPaused());
        contextItem(15, 1);
        assertTrue(service.isPlaying());
        contextItem(17, 1);
        assertTrue(service.isStopped());

        contextItem(14, 2);
        assertTrue(host.runUntil(service::isPlaying, 10000));
        // The player of row 2 is kept so its state can be checked after the service lets it go.
        MediaPlayer player = lastPlayer;
        contextItem(18, 2);
        assertTrue(service.isStopped());
        // END is the state a MediaPlayer enters on release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void nextAndPreviousMoveTheListOrThePlayer() {
        // While stopped, next only moves the list: two clicks leave index 1 and start nothing.
        click(R.id.next);
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isStopped());

        tap(0);
        click(R.id.next);
        // While playing, next and prev switch the player; each is waited for by the title shown.
        assertTrue(host.runUntil(() -> service.isPlaying() && "Radio Two".equals(text(R.id.track_title)), 10000));
        click(R.id.prev);
        assertTrue(host.runUntil(() -> service.isPlaying() && "Radio One".equals(text(R.id.track_title)), 10000));

        // A service on another playlist is left alone: only the screen's list moves.
        Playlist shown = ((PlaylistAdapter) recycler.getAdapter()).playlist;
        // Detaches the service from the list, so next moves the screen's list alone.
        service.setPlaylist(null);
        click(R.id.next);
        assertEquals(1, shown.getCurrentIndex());
        assertEquals("Radio One", service.getNowPlayingText());
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        tap(0);
        // TRACK_MILLIS lets the track run to its end; with repeat off the service then stops.
        host.advanceClock(ServiceHost.TRACK_MILLIS);
        assertTrue(service.isStopped());

        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", audioPreference("REPEAT_MODE"));
        tap(1);
        host.advanceClock(ServiceHost.TRACK_MILLIS);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // The first tap's pair, Stopped at its end, tap(1)'s pair, then the pair from replaying
        // index 1 under ONE_TRACK.
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped", "Preparing", "Playing", "Preparing", "Playing"),
                states);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", audioPreference("REPEAT_MODE"));
        tap(2);
        // Under ALL_TRACKS the end of the last row wraps to Radio One.
        host.advanceClock(ServiceHost.TRACK_MILLIS);
        assertTrue(service.isPlaying());
        assertEquals("Radio One", text(R.id.track_title));

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", audioPreference("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        host.advanceClock(ServiceHost.TRACK_MILLIS);
        assertTrue(service.isPlaying());
        // With shuffle on, the track after index 0 is a different one.
        assertNotEquals(0, service.getPlaylist().getCurrentIndex());

        // The indicators go on from the modes set: shuffle turns off, repeat all turns off.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", audioPreference("REPEAT_MODE"));
    }

    @Test
    public void playerErrorsShowTheirMessage() {
        // Makes the player throw on the data source of row 0's URL.
        ShadowMediaPlayer.addException(DataSource.toDataSource(service.getPlaylist().getUrl(0)),
                new IOException("connection refused"));
        // tapRow, not tap: playback never starts, so waiting for playing would fail.
        tapRow(0);
        host.step();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Radio One: connection refused", text(R.id.track_title));

        tap(1);
        // MEDIA_ERROR_UNKNOWN is 1, which is where "error 1, -1004" in the message comes from.
        shadowOf(lastPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, -1004);
        host.step();
        assertTrue(service.isStopped());
        assertShown(R.id.play, R.id.pause);
        assertEquals("Playback of Radio Two failed (error 1, -1004).", text(R.id.track_title));
    }

    @Test
    public void playForAnotherPlaylistPlaysOnceItIsLoaded() {
        Application app = RuntimeEnvironment.getApplication();
        // The saved playlist file must exist before a load intent can name it.
        assertTrue(host.runUntil(() -> app.getFileStreamPath("Radio19143_playlist.json").exists(), 10000));
        Playlist shown = service.getPlaylist();
        // With no playlist in the service, PLAY has to get one by id through the load intent.
        service.setPlaylist(null);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", shown.id);
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Radio19143_PlaylistManager.createLoadIntent(app, "Radio19143_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE));
        app.startService(play);
        assertTrue(host.runUntil(service::isPlaying, 10000));
        assertEquals("Radio Two", service.getNowPlayingText());
        // A fresh instance with the same id shows the service loaded the playlist and did not
        // reuse shown.
        assertNotSame(shown, service.getPlaylist());
        assertEquals(shown.id, service.getPlaylist().id);

        // A refresh hands the expanded stations, not the empty base playlist, to a waiting PLAY.
        service.setPlaylist(null);
        // The load intent now only broadcasts test.LOAD, so this PLAY waits until the refresh
        // supplies the playlist.
        app.startService(new Intent(play).putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                PendingIntent.getBroadcast(app, 2, new Intent("test.LOAD"), PendingIntent.FLAG_IMMUTABLE)));
        host.step();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertTrue(host.runUntil(() -> "Morning Programme".equals(service.getNowPlayingText()), 10000));
        assertEquals(3, service.getPlaylist().size());
    }

    /** Taps a row and waits until its track plays. */
    private void tap(int row) {
        tapRow(row);
        assertTrue(host.runUntil(() -> service.isPlaying() && service.getPlaylist().isCurrentIndex(row), 10000));
    }

    private void tapRow(int row) {
        rowView(row).performClick();
    }

    private View rowView(int row) {
        // Measuring and laying out at 480 by 800 binds the visible rows;
        // findViewHolderForAdapterPosition gives null for a row not laid out.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(row).itemView;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // step lets work posted by the click run before the caller checks anything.
        host.step();
    }

    private void contextItem(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.step();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertShown(int shown, int gone) {
        // shown must be VISIBLE and gone must be GONE, not merely INVISIBLE.
        assertEquals(View.VISIBLE, activity.findViewById(shown).getVisibility());
        assertEquals(View.GONE, activity.findViewById(gone).getVisibility());
    }

    private String audioPreference(String key) {
        // The modes are stored as strings in this preferences file, e.g. ONE_TRACK under
        // REPEAT_MODE and SHUFFLE under PLAYLIST_MODE.
        return activity.getSharedPreferences("com.mivorio.dev137436.app235593.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }
}
