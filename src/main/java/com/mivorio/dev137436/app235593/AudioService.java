package com.mivorio.dev137436.app235593;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ServiceCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist it is given on MediaPlayer, one track at a time, and reports every change as
 * a local broadcast that the screen's AudioServiceReceiver reads. It runs in the foreground, with
 * a notification, while a track plays.
 */
public class AudioService extends Service {
    public enum PlayerState {Preparing, Playing, Paused, Stopped}

    private static final String BROADCAST = "com.mivorio.dev137436.app235593.broadcast.";
    private static final String EXTRA = "com.mivorio.dev137436.app235593.extra.";
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, to which onPlaylistLoaded and onPlaylistExpanded hand their playlist. */
    private static volatile AudioService instance;

    public int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private boolean autoAdvance = true;
    /**
     * A PLAY that waits for its playlist to be loaded: the playlist's id (null for any playlist)
     * and the track asked for.
     */
    private boolean pendingPlay;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    /** Only the current player's events count: a released player's late events are ignored. */
    private final class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp == player) {
                mp.start();
                setState(PlayerState.Playing);
                broadcastPosition();
            }
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp == player) {
                onTrackEnded();
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == player) {
                fail(getString(R.string.audio_error_player, getNowPlayingText(), what, extra));
            }
            return true;
        }
    }

    private final PlayerListener listener = new PlayerListener();

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /** START, and any other action, only makes sure the service runs. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                releasePlayers();
                stopSelf();
            } else if (getPreviousAction().equals(action)) {
                if (playlist != null && playlist.moveToPrevious()) {
                    onMoved();
                }
            } else if (getNextAction().equals(action)) {
                if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                    onMoved();
                }
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() { return "com.mivorio.dev137436.app235593.audio.action.PLAY"; }
    public String getPauseAction() { return "com.mivorio.dev137436.app235593.audio.action.PAUSE"; }
    public String getStopAction() { return "com.mivorio.dev137436.app235593.audio.action.STOP"; }
    public String getPreviousAction() { return "com.mivorio.dev137436.app235593.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.mivorio.dev137436.app235593.audio.action.NEXT"; }

    /** The player's position in ms while a track is playing or paused, else -1. */
    public int getPosition() {
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() { return state == PlayerState.Playing; }
    public boolean isPaused() { return state == PlayerState.Paused; }
    public boolean isStopped() { return state == PlayerState.Stopped; }
    public boolean isStreaming() { return isPlaying() && currentItem != null && currentItem.extras.isLiveStream(); }
    public PlayerState getState() { return state; }

    /** The current item's title, empty when there is none. */
    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public Playlist getPlaylist() { return playlist; }

    /** The playlist given takes on the player's state; one that it replaces is marked stopped. */
    public void setPlaylist(Playlist playlist) {
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playerState = PlayerState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() { return currentItem; }
    public boolean hasCurrentTrack() { return currentItem != null; }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Whether a track that ends moves on to the next one when repeat is off. */
    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    /** Frees the player and reports Stopped. */
    public void releasePlayers() {
        releasePlayer();
        setState(PlayerState.Stopped);
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    }

    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called on the playlist manager's thread: the service takes the playlist on the main thread. */
    private static void handOver(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(playlist);
                }
            });
        }
    }

    /** Plays the waiting PLAY's track once a playlist with that id and some items arrives. */
    private void playPending(Playlist loaded) {
        if (!pendingPlay || loaded.size() == 0
                || (pendingPlaylistId != null && !pendingPlaylistId.equals(loaded.id))) {
            return;
        }
        pendingPlay = false;
        setPlaylist(loaded);
        play(pendingTrackIndex);
    }

    /**
     * A PLAY for a playlist that the service does not hold fires the load intent that it carries
     * and waits for that playlist; any other plays TRACK_INDEX of the service's playlist.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        boolean otherPlaylist = playlist == null || (playlistId != null && !playlistId.equals(playlist.id));
        if (otherPlaylist) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                pendingPlay = true;
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlay = false;
                }
            }
            return;
        }
        play(index);
    }

    /**
     * Plays the track at index (an invalid index means the current track, or the first), or
     * resumes it when it is the paused one. The track already playing or preparing goes on.
     */
    private void play(int index) {
        if (!playlist.isValidIndex(index)) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        if (player != null && index == playlist.getCurrentIndex()
                && AudioItem.same(currentItem, playlist.getItem(index))) {
            if (state == PlayerState.Paused) {
                player.start();
                setState(PlayerState.Playing);
                broadcastPosition();
                startForeground(R.id.audio_playback_notification, buildNotification());
            }
            return;
        }
        playlist.setCurrentIndex(index);
        startCurrent();
    }

    /** Starts the playlist's current item on a new player, prepared asynchronously. */
    private void startCurrent() {
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            releasePlayers();
            return;
        }
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcastNowPlayingText();
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(listener);
        mp.setOnCompletionListener(listener);
        mp.setOnErrorListener(listener);
        mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            if (currentItem.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + currentItem.url);
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                mp.setDataSource(currentItem.url);
            }
            setState(PlayerState.Preparing);
            startForeground(R.id.audio_playback_notification, buildNotification());
            mp.prepareAsync();
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            fail(getString(R.string.audio_error_unable_to_play, getNowPlayingText(), e.getMessage()));
        }
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
            broadcastPosition();
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
        }
    }

    /** After PREVIOUS or NEXT: a player that is not stopped plays the new track; else it only becomes current. */
    private void onMoved() {
        if (state != PlayerState.Stopped) {
            startCurrent();
        } else {
            currentItem = playlist.getCurrentItem();
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcastNowPlayingText();
        }
    }

    /**
     * With repeat on, or auto-advance, the playlist moves on as its repeat and shuffle modes say
     * (ONE_TRACK keeps the track, ALL_TRACKS wraps) and that track plays; otherwise playback stops.
     */
    private void onTrackEnded() {
        if (playlist != null && (autoAdvance || playlist.repeatMode != Playlist.RepeatMode.OFF)
                && playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED)) {
            startCurrent();
        } else {
            releasePlayers();
            stopSelf();
        }
    }

    /** Stopped is reported before the error, so the screen's Stopped handling keeps the message shown. */
    private void fail(String message) {
        releasePlayers();
        Intent i = new Intent(BROADCAST + "ERROR");
        i.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast(i);
    }

    private void releasePlayer() {
        if (player != null) {
            MediaPlayer mp = player;
            player = null;
            mp.release();
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent i = new Intent(BROADCAST + "STATE_CHANGED");
        i.putExtra(EXTRA + "STATE", newState.name());
        i.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcast(i);
    }

    private void broadcastPosition() {
        Intent i = new Intent(BROADCAST + "POSITION_CHANGED");
        i.putExtra(EXTRA + "SEEK_POSITION", getPosition());
        broadcast(i);
    }

    private void broadcastNowPlayingText() {
        Intent i = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        i.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcast(i);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /** Shows the current track; a tap opens the playlist's screen. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.name)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist.activityClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.activityClassName);
            open.putExtra("fromNotification", true);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        return builder.build();
    }
}
