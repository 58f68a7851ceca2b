package com.mivorio.dev137436.app235593;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Random;

/**
 * A list of tracks with a current index and repeat and shuffle modes; Loader keeps it in a JSON
 * file of the app's storage and PlaylistBuilder makes it from the app's track arrays.
 */
public class Playlist {
    public enum AdvanceReason {MANUAL, TRACK_ENDED}
    public enum PlaylistType {AUTOMATIC, USER}
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}
    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    private static final Random random = new Random();

    public PlaylistType type = PlaylistType.AUTOMATIC;
    /** The playlist's path: its folder, a slash and its own name. */
    public String id;
    public String name;
    /** The folder part of the id, under which asset items are found. */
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
    /** -1 while no track is current. */
    private volatile int currentIndex = -1;

    Playlist() {
    }

    /** The playlist that the loader read (or was given). */
    public Playlist(Loader loader, Context context) {
        Playlist p = loader.playlist;
        type = p.type;
        id = p.id;
        name = p.name;
        folder = p.folder;
        shuffleMode = p.shuffleMode;
        sortOrder = p.sortOrder;
        repeatMode = p.repeatMode;
        tag = p.tag;
        items = new ArrayList<>(p.items);
        activityClassName = p.activityClassName;
        artwork = p.artwork;
        description = p.description;
        author = p.author;
        link = p.link;
    }

    /** True when other is the same playlist (the same id), whether or not it is the same object. */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves to the track to play next. ONE_TRACK keeps the index when a track ended by itself (it
     * plays again); SHUFFLE picks another track at random; otherwise the next one, and after the
     * last the first with ALL_TRACKS. Without a current track it moves to the first (or a random)
     * one.
     * @return false when there is no track to move to (empty list, or the end with no repeat)
     */
    public boolean moveToNext(AdvanceReason reason) {
        int size = items.size();
        int index = currentIndex;
        if (size == 0) {
            return false;
        }
        if (isValidIndex(index) && reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (!isValidIndex(index) || (shuffleMode == ShuffleMode.SHUFFLE && size > 1)) {
            currentIndex = pick(index);
        } else if (index + 1 < size) {
            currentIndex = index + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /** Like moveToNext for a manual step back: the previous track, the last one with ALL_TRACKS. */
    public boolean moveToPrevious() {
        int size = items.size();
        int index = currentIndex;
        if (size == 0) {
            return false;
        }
        if (!isValidIndex(index) || (shuffleMode == ShuffleMode.SHUFFLE && size > 1)) {
            currentIndex = pick(index);
        } else if (index > 0) {
            currentIndex = index - 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = size - 1;
        } else {
            return false;
        }
        return true;
    }

    /** With SHUFFLE a random index other than current, else 0 (current is not valid then). */
    private int pick(int current) {
        int size = items.size();
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return 0;
        }
        if (!isValidIndex(current)) {
            return random.nextInt(size);
        }
        int n = random.nextInt(size - 1);
        return n >= current ? n + 1 : n;
    }

    /** True when the app's track arrays hold a station list: four arrays of one, non-zero length. */
    public static boolean isExpandable(Context context) {
        Resources r = context.getResources();
        int n = r.getStringArray(R.array.Radio19143_track_files).length;
        return n > 0 && r.getStringArray(R.array.Radio19143_track_titles).length == n
                && r.getStringArray(R.array.Radio19143_track_descriptions).length == n
                && r.getStringArray(R.array.Radio19143_track_types).length == n;
    }

    /**
     * Called before two playlists are compared field by field. Every field is a plain value
     * (items compare by AudioItem.equals), so there is nothing to prepare.
     */
    public static void beginCompare() {
    }

    private static String folderOf(String id) {
        int slash = id != null ? id.lastIndexOf('/') : -1;
        return slash > 0 ? id.substring(0, slash) : null;
    }

    /** Writes a playlist as JSON with its save time, and reads it back. */
    public static class Loader {
        public enum State {PENDING, RUNNING, FINISHED, FAILED, CANCELLED}

        public volatile State state = State.PENDING;
        /** When the playlist was written, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public Loader() {
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * The text (UTF-8) of the app's private file filename; FileNotFoundException when absent.
         */
        static String readFile(Context context, String filename) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }

        /**
         * Reads the playlist from the app's file filename. Returns early, leaving the state
         * CANCELLED, when cancelled meanwhile.
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a playlist
         */
        public void load(Context context, String filename) throws IOException {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            try {
                JSONObject o = new JSONObject(readFile(context, filename));
                Playlist p = new Playlist();
                timestamp = o.getLong("timestamp");
                p.type = PlaylistType.valueOf(o.getString("type"));
                p.id = o.optString("id", null);
                p.name = o.optString("name", null);
                p.folder = o.optString("folder", null);
                p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
                p.sortOrder = o.optInt("sortOrder");
                p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                p.tag = o.optString("tag", null);
                p.activityClassName = o.optString("activityClassName", null);
                p.artwork = o.optString("artwork", null);
                p.description = o.optString("description", null);
                p.author = o.optString("author", null);
                p.link = o.optString("link", null);
                JSONArray a = o.getJSONArray("items");
                for (int i = 0; i < a.length() && !isCancelled(); i++) {
                    JSONObject j = a.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = j.optString("title", null);
                    item.url = j.optString("url", null);
                    item.description = j.optString("description", null);
                    item.album = j.optString("album", null);
                    item.artist = j.optString("artist", null);
                    item.year = j.optString("year", null);
                    item.extras.type = j.optString("type", "");
                    p.items.add(item);
                }
                playlist = p;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Not a playlist: " + filename, e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
        }

        /** Writes the loader's playlist as JSON, with the current time as its timestamp. */
        public void write(DataOutputStream out) throws IOException {
            Playlist p = playlist;
            try {
                timestamp = System.currentTimeMillis();
                JSONObject o = new JSONObject();
                o.put("timestamp", timestamp);
                o.put("type", p.type.name());
                o.put("id", p.id);
                o.put("name", p.name);
                o.put("folder", p.folder);
                o.put("shuffleMode", p.shuffleMode.name());
                o.put("sortOrder", p.sortOrder);
                o.put("repeatMode", p.repeatMode.name());
                o.put("tag", p.tag);
                o.put("activityClassName", p.activityClassName);
                o.put("artwork", p.artwork);
                o.put("description", p.description);
                o.put("author", p.author);
                o.put("link", p.link);
                JSONArray a = new JSONArray();
                for (AudioItem item : p.items) {
                    JSONObject j = new JSONObject();
                    j.put("title", item.title);
                    j.put("url", item.url);
                    j.put("description", item.description);
                    j.put("album", item.album);
                    j.put("artist", item.artist);
                    j.put("year", item.year);
                    j.put("type", item.extras.type);
                    a.put(j);
                }
                o.put("items", a);
                out.write(o.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Makes a playlist: the id is path when set (from the Context constructor) or the given id;
     * the tracks come from addTracks or withDefaults.
     */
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
        private String id;
        private String name;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        /** A builder whose id is set through path. */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the station list of the app's track arrays, the list that expansion also makes. */
        public PlaylistBuilder withDefaults(Context context) {
            Resources r = context.getResources();
            return addTracks(r.getStringArray(R.array.Radio19143_track_files),
                    r.getStringArray(R.array.Radio19143_track_titles),
                    r.getStringArray(R.array.Radio19143_track_descriptions),
                    r.getStringArray(R.array.Radio19143_track_types));
        }

        /** Adds one item per file, with the title, description and type at the same index. Stops when cancelled. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.url = files[i];
                item.title = at(titles, i);
                item.description = at(descriptions, i);
                String t = at(types, i);
                item.extras.type = t != null ? t : "";
                items.add(item);
            }
            return this;
        }

        private static String at(String[] a, int i) {
            return a != null && i < a.length ? a[i] : null;
        }

        public Playlist build() {
            Playlist p = new Playlist();
            p.id = path != null ? path : id;
            p.name = name != null ? name : (p.id != null ? p.id.substring(p.id.lastIndexOf('/') + 1) : null);
            p.folder = folderOf(p.id);
            p.type = type;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.activityClassName = activityClassName;
            p.artwork = artwork;
            p.description = description;
            p.author = author;
            p.link = link;
            p.items.addAll(items);
            if (state == State.PENDING || state == State.RUNNING) {
                state = State.FINISHED;
            }
            return p;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
