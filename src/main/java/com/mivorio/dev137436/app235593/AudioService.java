package com.mivorio.dev137436.app235593;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * TODO(playback helper): skeleton.
 */
public class AudioService extends Service {
    public enum PlayerState {Preparing, Playing, Paused, Stopped}

    public int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    public String getPlayAction() { return "com.mivorio.dev137436.app235593.audio.action.PLAY"; }
    public String getPauseAction() { return "com.mivorio.dev137436.app235593.audio.action.PAUSE"; }
    public String getStopAction() { return "com.mivorio.dev137436.app235593.audio.action.STOP"; }
    public String getPreviousAction() { return "com.mivorio.dev137436.app235593.audio.action.PREVIOUS"; }
    public String getNextAction() { return "com.mivorio.dev137436.app235593.audio.action.NEXT"; }

    public int getPosition() { return -1; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isStreaming() { return false; }
    public PlayerState getState() { return PlayerState.Stopped; }
    public String getNowPlayingText() { return ""; }
    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public AudioItem getCurrentItem() { return null; }
    public boolean hasCurrentTrack() { return false; }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public void setAutoAdvance(boolean autoAdvance) { }
    public void releasePlayers() { }

    public static void onPlaylistLoaded(Playlist playlist) { }
    public static void onPlaylistExpanded(Playlist playlist) { }
}
