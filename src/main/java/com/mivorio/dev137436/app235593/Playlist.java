package com.mivorio.dev137436.app235593;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * TODO(playlist helper): skeleton.
 */
public class Playlist {
    public enum AdvanceReason {MANUAL, TRACK_ENDED}
    public enum PlaylistType {AUTOMATIC, USER}
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public PlaylistType type = PlaylistType.AUTOMATIC;
    public String id;
    public String name;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public int sortOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String tag;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public String activityClassName;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public String artwork;
    public String description;
    public String author;
    public String link;

    Playlist() {
    }

    public Playlist(Loader loader, Context context) {
    }

    public boolean matches(Playlist other) { return other != null && EqualityUtil.equal(id, other.id); }
    public int size() { return items.size(); }
    public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }
    public int getCurrentIndex() { return -1; }
    public void setCurrentIndex(int index) { }
    public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }
    public boolean isCurrentIndex(int index) { return false; }
    public String getUrl(int index) { return null; }
    public AudioItem getCurrentItem() { return null; }
    public boolean moveToPrevious() { return false; }
    public boolean moveToNext(AdvanceReason reason) { return false; }

    public static boolean isExpandable(Context context) { return false; }
    public static void beginCompare() { }

    public static class Loader {
        public enum State {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        public volatile State state = State.PENDING;
        public long timestamp;

        public Loader() {
        }

        public Loader(Playlist playlist) {
        }

        public void load(Context context, String filename) throws IOException {
        }

        public void write(DataOutputStream out) throws IOException {
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    public static class PlaylistBuilder {
        public enum State {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        public volatile State state = State.PENDING;
        public String path;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String artwork;
        public String description;
        public String author;
        public String link;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
        }

        public PlaylistBuilder withDefaults(Context context) { return this; }
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) { return this; }
        public Playlist build() { return new Playlist(); }
        public void cancel() { state = State.CANCELLED; }
        public boolean isCancelled() { return state == State.CANCELLED; }
    }
}
