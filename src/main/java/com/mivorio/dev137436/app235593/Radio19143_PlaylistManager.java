/*
 * An IntentService that runs playlist load, expand and save requests on its worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action.
 * Load reads a stored track list through Playlist.Loader. Expand builds a new playlist from
 * resource string arrays with Playlist.PlaylistBuilder. Save writes the current playlist back
 * through a Loader. Every step records a PlaylistManagerStatus both in a volatile field and in
 * SharedPreferences, so static helpers elsewhere can query progress. The static currentPlaylist is
 * the input to expand and save, and a successful load or expand replaces it. Cancel requests are
 * caught in onStartCommand, which flips the cancelled flag and the active worker objects.
 */
package com.mivorio.dev137436.app235593;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio19143_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances. Load, expand and setCurrentPlaylist write it; expand and save take
	 * it as their input.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Holds the Loader of the load or save in progress. It is volatile so the cancel path in
	 * onStartCommand sees the object the worker thread is using.
	 */
	private volatile Playlist.Loader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent and never reset here, so it stays true for the rest of this
	 * service instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * In-memory copy of the last value passed to setStatus. broadcastError and the not-loaded
	 * broadcast read it to fill their STATUS extra.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no staleness check.
	 * Without that extra, onHandleIntent would default to one day (86,400,000 ms).
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent i = new Intent("com.mivorio.dev137436.app235593.Radio19143.PlaylistManager.action.LOAD",
				null, ctx, Radio19143_PlaylistManager.class);
		i.putExtra("com.mivorio.dev137436.app235593.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev137436.app235593.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return i;
	}
	/**
	 * Construct a playlist by deserializing its track list from internal storage
	 * @param filename the filename of the track list to be deserialized from internal storage
	 * @param maxAge if > 0, loading fails if the stored track list is older than this many
	 * milliseconds
	 * @return the new playlist object or <code>null</code> after trying and failing to load or
	 * when the stored track list is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		loader = new Playlist.Loader();
		if(null != loader) {
			try {
				// Taken before load runs, so the time spent reading the file does not count toward
				// the track list's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load sets no status here and returns null, which leaves
				// LOADING in place for the caller to resolve.
				if(!loader.isCancelled() && !(Playlist.Loader.State.FAILED == loader.state)) {
					long age = now - loader.timestamp;
					// With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
					// maxAge and the result is STALE. A negative age (timestamp in the future) is
					// also stale. A maxAge of 0 or less skips the check.
					if(maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistManagerStatus.STALE);
                        return null;
					}

                    playlist = new Playlist(loader, this);
					setStatus(PlaylistManagerStatus.FRESH);
                    // AudioService hears about the playlist before onHandleIntent publishes it as
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Reads the persisted status, so it works from any ContextWrapper and not only this service.
	 * It returns UNKNOWN when no status has been stored yet. valueOf throws if the stored name is
	 * not a constant, but setStatus only ever stores names from the enum.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper ctxw) {
		PlaylistManagerStatus myStatus =  PlaylistManagerStatus.UNKNOWN;
		SharedPreferences sp = ctxw.getSharedPreferences("com.mivorio.dev137436.app235593.Radio19143.PlaylistManager", MODE_PRIVATE);
		if(sp == null) return myStatus;

		if(sp.contains("STATUS"))
			myStatus =  PlaylistManagerStatus.valueOf(sp.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));

		return myStatus;
	}
	/**
	 * The action and broadcast names used here begin with this prefix; the extra keys use a
	 * different one.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev137436.app235593.Radio19143.PlaylistManager.";
	}
	/**
	 * Lets another component supply the playlist that later EXPAND or SAVE requests operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, reports ERROR_SAVING and an ERROR
		// broadcast without opening any file.
		if(playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistManagerStatus.SAVING);
		// Wraps the playlist in a Loader so the Loader's write routine produces the same format
		// that load reads.
		loader = new Playlist.Loader(playlist);
		if(null != loader) {
			try {
				// Set by hand because this loader is not driven through load(). onDestroy leaves
				// it alone while status is SAVING.
				loader.state = Playlist.Loader.State.RUNNING;
				DataOutputStream dos = null;
				try {
					// MODE_PRIVATE replaces any existing file of that name in the app's internal
					// files directory.
					dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    loader.write(dos);
					loader.state = Playlist.Loader.State.FINISHED;
				}
				catch(IOException ioe) {
					// Marks the loader failed, then rethrows so the outer catch reports
					// ERROR_SAVING.
					loader.state = Playlist.Loader.State.FAILED;
					throw ioe;
				}
				finally {
					// Flush runs before close, and close sits in a nested finally so the stream is
					// closed even if flush throws. An IOException from either one also ends in
					// ERROR_SAVING.
					if(null != dos) {
						try {
							dos.flush();
						}
						finally {
							dos.close();
						}
					}
				}
				// SAVED is broadcast only after the stream has been closed, so the file is
				// complete when receivers act on it.
				setStatus(PlaylistManagerStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev137436.app235593.Radio19143.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev137436.app235593.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	/**
	 * Updates both copies of the status. commit blocks until the write finishes, which happens on
	 * the worker thread because every caller runs inside onHandleIntent.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev137436.app235593.Radio19143.PlaylistManager", MODE_PRIVATE);
		if(sp == null) return;
		SharedPreferences.Editor editor = sp.edit();
		if(editor == null) return;
		editor.putString("STATUS", status.name());
		editor.commit();
	}
	/**
	 * Takes the STATUS extra from the field, so callers set the status first, as every caller here
	 * does. Filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev137436.app235593.Radio19143.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev137436.app235593.PlaylistManager.extra.STATUS", status.name());
		if(null != filename) i.putExtra("com.mivorio.dev137436.app235593.PlaylistManager.extra.FILENAME", filename);
		if(null != playlistId) i.putExtra("com.mivorio.dev137436.app235593.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(i);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Like the two helpers below, this reads the persisted status, so it reflects the last step
	 * any instance recorded.
	 */
	static boolean isExpanding(ContextWrapper ctxw) {
		return getStatus(ctxw) == PlaylistManagerStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper ctxw) {
		PlaylistManagerStatus myStatus = getStatus(ctxw);
		return myStatus == PlaylistManagerStatus.LOADING || myStatus == PlaylistManagerStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper ctxw) {
		PlaylistManagerStatus myStatus = getStatus(ctxw);
		return myStatus == PlaylistManagerStatus.SAVING || myStatus == PlaylistManagerStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here, before any request is handled, because every result path sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// Marks a pending or running loader cancelled unless a save is in progress, so a file
		// being written keeps its loader state.
		if(status != PlaylistManagerStatus.SAVING && loader != null
				&& (loader.state == Playlist.Loader.State.PENDING || loader.state== Playlist.Loader.State.RUNNING))
			loader.state = Playlist.Loader.State.CANCELLED;
		if(expander != null
				&& (expander.state == Playlist.PlaylistBuilder.State.PENDING || expander.state == Playlist.PlaylistBuilder.State.RUNNING))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Initializes this service.
	 */
	public Radio19143_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super("Radio19143_PlaylistManager");
	}
	/**
	 * Handles the load, expand and save requests.
	 * @param intent the request context
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService handles these one at a time in arrival order, so load, expand and save
		// never overlap. Only onStartCommand's cancel path runs alongside them.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev137436.app235593.Radio19143.PlaylistManager.action.LOAD".equals(action)) {
				// Recorded before the filename is checked, so even a rejected request briefly
				// reports LOADING.
				setStatus(PlaylistManagerStatus.LOADING);
				String filename =
						intent.getStringExtra("com.mivorio.dev137436.app235593.PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.mivorio.dev137436.app235593.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000l * 60 * 60 * 24);
				Playlist playlist = null;
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so it wins even when a playlist
					// came back. A sticky cancelled flag or an earlier cancelled expander also
					// count here.
					if(cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null) {
						Intent store = new Intent();
						store.setAction("com.mivorio.dev137436.app235593.Radio19143.PlaylistManager.broadcast.PLAYLIST_LOADED");
						store.addCategory(Intent.CATEGORY_DEFAULT);
						// Published before the broadcast is sent, so receivers calling
						// getCurrentPlaylist see the new playlist.
						currentPlaylist = playlist;
						store.putExtra("com.mivorio.dev137436.app235593.PlaylistManager.extra.FILENAME", filename);
						store.putExtra("com.mivorio.dev137436.app235593.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(store);
					}
					else {
						Intent i = new Intent();
						i.setAction("com.mivorio.dev137436.app235593.Radio19143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
						// or still LOADING if the loader failed without throwing.
						i.putExtra("com.mivorio.dev137436.app235593.PlaylistManager.extra.STATUS", status.name());
						i.putExtra("com.mivorio.dev137436.app235593.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(i);
					}
				}
			}
			else if ("com.mivorio.dev137436.app235593.Radio19143.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistManagerStatus.EXPANDING);
				// Needs an earlier load or setCurrentPlaylist. Otherwise the request ends in
				// ERROR_EXPANDING with no filename or id extras.
				Playlist basePlaylist = currentPlaylist;
				boolean store = false;
				Playlist expandedPlaylist = null;
				String filename = "";
				String basePlaylistId = null;
				if(basePlaylist != null) {
					basePlaylistId = basePlaylist.id;
					// Each id defaults to 0, so callers must supply all four; getStringArray
					// throws Resources.NotFoundException for an id that does not exist.
					int filesArrayId =
                            intent.getIntExtra("com.mivorio.dev137436.app235593.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayId =
                            intent.getIntExtra("com.mivorio.dev137436.app235593.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayId =
                            intent.getIntExtra("com.mivorio.dev137436.app235593.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int tracksArrayId =
                            intent.getIntExtra("com.mivorio.dev137436.app235593.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.mivorio.dev137436.app235593.PlaylistManager.extra.FILENAME");
					// Saving needs SAVE_AFTER_EXPANDING true and a filename other than "". A null
					// filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					store = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev137436.app235593.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// The return skips the result handling below, which has already been decided.
					if(cancelled) {
						setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					}
					else {
						Resources r = getResources();
						if(null != r) {
							// The new playlist keeps the base playlist's id, name and metadata,
							// but addTracks receives only the resource arrays.
							expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
							if(null != expander) {
								String[] files = r.getStringArray(filesArrayId);
								String[] titles = r.getStringArray(titlesArrayId);
								String[] descriptions = r.getStringArray(descriptionsArrayId);
								String[] types = r.getStringArray(tracksArrayId);
								expander.artwork = basePlaylist.artwork;
								expander.description = basePlaylist.description;
								expander.author = basePlaylist.author;
								expander.link = basePlaylist.link;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
				}
				else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				if(expander != null && expander.isCancelled()) {
					setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
				else if(expandedPlaylist != null) {
					setStatus(PlaylistManagerStatus.EXPANDED);
					// AudioService hears about the expanded playlist before it replaces
					// currentPlaylist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent i = new Intent();
					i.setAction("com.mivorio.dev137436.app235593.Radio19143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					i.putExtra("com.mivorio.dev137436.app235593.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcaster.sendBroadcast(i);
					// Runs after the EXPANDED broadcast, so the stored status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if(store) savePlaylist(expandedPlaylist, filename);
				}
				else {
					setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylistId);
				}
			}
			else if ("com.mivorio.dev137436.app235593.Radio19143.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistManagerStatus.SAVING);
				// A null playlist or filename ends in ERROR_SAVING inside savePlaylist.
				Playlist modelPlaylist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev137436.app235593.PlaylistManager.extra.FILENAME");
				savePlaylist(modelPlaylist, filename);
			}
			else if ("com.mivorio.dev137436.app235593.Radio19143.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
	 * request already running on the worker thread. The intent is still passed to super, which
	 * queues it, and onHandleIntent then ignores it. After flagging the active objects, the
	 * service asks itself to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the cancel action is handled here
		if(intent != null && "com.mivorio.dev137436.app235593.Radio19143.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) loader.state = Playlist.Loader.State.CANCELLED;
			if(expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
