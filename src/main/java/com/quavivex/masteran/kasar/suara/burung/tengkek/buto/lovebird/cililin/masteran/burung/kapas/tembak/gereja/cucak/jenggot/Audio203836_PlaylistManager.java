package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on its worker thread.
 * The status is mirrored into shared preferences for other components, and results go out as
 * broadcasts in CATEGORY_DEFAULT.
 */
public class Audio203836_PlaylistManager extends IntentService {
	
	// public actions that can be sent to this service
	/**
	 * Action for starting new loading operation.  Expects EXTRA_FILENAME also.
	 */
	private static final String ACTION_LOAD = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203836.PlaylistManager.action.LOAD";
	
	/**
	 * Action for starting an expansion operation.  If EXTRA_SAVE_AFTER_EXPANDING is set, the resulting
	 * playlist will also be saved to EXTRA_FILENAME.
	 */
	private static final String ACTION_EXPAND = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203836.PlaylistManager.action.EXPAND";
	
	/**
	 * Action for starting a save operation.  Expects EXTRA_FILENAME also.
	 */
	private static final String ACTION_SAVE = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203836.PlaylistManager.action.SAVE";
	
	/**
	 * Cancel operation.
	 */
	private static final String ACTION_CANCEL = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203836.PlaylistManager.action.CANCEL";
	
	// public extras that can be used in intents
	/**
	 * Extra for passing the playlist file name from the intent to this
	 * {@link IntentService} or for returning it back to the caller.<br />
	 * Expects String value.
	 */
	private static final String EXTRA_FILENAME = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME";
	
	/**
	 * Extra for passing the maximum age of playlist considered up-to-date.<br />
	 * Expects long value.  Used with ACTION_LOAD.<br />
	 * Set this to zero or a negative value to disable this feature.  Default is 24 hours.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Extra for passing the ID of the string-array resource with the track files.<br />
	 * Expects int value.  Used with ACTION_EXPAND.  Defaults to 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * Extra for passing the ID of the string-array resource with the track titles.<br />
	 * Expects int value.  Used with ACTION_EXPAND.  Defaults to 0.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * Extra for passing the ID of the string-array resource with the track descriptions.<br />
	 * Expects int value.  Used with ACTION_EXPAND.  Defaults to 0.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Extra for passing the ID of the string-array resource with the track types.<br />
	 * Expects int value.  Used with ACTION_EXPAND.  Defaults to 0.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Extra for saving the playlist after it's been expanded.<br />
	 * Expects boolean value.  Used with ACTION_EXPAND.<br />
	 * Defaults to false.  Ignored when EXTRA_FILENAME is empty.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Extra for returning the playlist ID to the caller.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.PLAYLIST_ID";
	
	// public broadcasts that can be sent by this service
	/**
	 * This broadcast is sent when the playlist has been loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203836.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	/**
	 * This broadcast is sent when the playlist could not be loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * This broadcast is sent when the playlist has been expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203836.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * This broadcast is sent when the playlist has been saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203836.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * This broadcast is sent when an operation failed or was cancelled.
	 */
	public static final String BROADCAST_ERROR = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203836.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extra for returning the current status to the caller.<br />
	 * Value is the status enum name (i.e. PlaylistStatus.name()).
	 */
	private static final String EXTRA_STATUS = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.STATUS";
	
	/**
	 * Returns the status of the service.
	 * @param contextWrapper
	 * @return enum constant that says what the service is doing
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// UNKNOWN until the service has stored a status.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
			String prefStatus = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored text must match a PlaylistStatus constant name, because valueOf throws
			// IllegalArgumentException otherwise. Renaming constants therefore affects stored
			// values.
			status = PlaylistStatus.valueOf(prefStatus);
		}
		
		return status;
	}
	
	/**
	 * @param contextWrapper
	 * @return true if it's currently saving
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING counts as both saving and loading here.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @param contextWrapper
	 * @return true if it's currently loading
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * @param contextWrapper
	 * @return true if it's currently expanding
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	private static final String PREFS_FILENAME = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203836.PlaylistManager";
	
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * Shared across the process. The service sets it only after a successful load or expand.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * @return current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Set by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Current loading/expanding status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Updates the status, both in this execution context and in shared
	 * preferences so that it can be queried from other components.
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first for this instance. commit() then writes synchronously, so
		// getStatus sees the new value once this returns.
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREFS_KEY_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error message with the current status.
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status field, so callers set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	/**
	 * Loads the specified playlist file, unless it's older than maxAge.
	 * @param filename
	 * @param maxAge
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		playlistStore = new Playlist.PlaylistFile();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so load time does not add to the computed age.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// A cancelled load leaves the status at LOADING and returns null. A failed one sets
				// ERROR_LOADING.
				if (! playlistStore.isCancelled() && ! playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					// A maxAge of zero or less disables the check. A timestamp in the future
					// (negative age) also counts as stale. For example, with maxAge 86,400,000 a
					// 25-hour-old file has age 90,000,000, which gives STALE and null.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// cached playlist too old
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is an IOException, so its catch has to come first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Holds on to the PlaylistFile instance in case it needs to be
	 * aborted during major state changes (i.e. when the service
	 * is destroyed).
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	
	/**
	 * Saves the specified playlist to the disk, and broadcasts the
	 * appropriate message depending on the results.
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING plus an error
		// broadcast.
		if (playlist != null && filename != null && ! "".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFile(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				// SAVED is stored before the broadcast, so receivers calling getStatus see it.
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only on invalid input or an IOException from save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Expands the specified playlist with the tracks from the given
	 * string-array resources.
	 * @param original
	 * @param filesResId
	 * @param titlesResId
	 * @param descriptionsResId
	 * @param trackTypesResId
	 * @return the expanded playlist, or null
	 */
	private Playlist expandPlaylist(Playlist original, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist playlist = null;
		
		Resources resources = getResources();
		if (resources != null) {
			// original must be non-null here because its fields are read directly.
			playlistBuilder = new Playlist.PlaylistExpander(original.id, original.name);
			if (playlistBuilder != null) {
				// Each id must name an existing string-array. getStringArray throws
				// Resources.NotFoundException otherwise, including for the default 0.
				String[] files = resources.getStringArray(filesResId);
				String[] titles = resources.getStringArray(titlesResId);
				String[] descriptions = resources.getStringArray(descriptionsResId);
				String[] trackTypes = resources.getStringArray(trackTypesResId);
				Playlist.PlaylistExpander expander = playlistBuilder;
				// Playlist metadata is carried over from the original, and only the tracks come
				// from the resources.
				expander.updated = original.updated;
				expander.sortOrder = original.sortOrder;
				expander.orientation = original.orientation;
				expander.imageResources = original.imageResources;
				playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			}
		}
		
		return playlist;
	}
	
	/**
	 * Holds on to the PlaylistExpander instance in case it needs to be
	 * aborted during major state changes (i.e. when the service
	 * is destroyed).
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;
	
	public Audio203836_PlaylistManager() {
		super("Audio203836_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Provides functionality for this service to be stopped.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread because onHandleIntent runs queued intents one
		// by one. The cancel intent is still passed to super and then ignored in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// The store is left alone while the status is SAVING. Pending or running loads and
		// expansions are cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				// only cancel loading, not saving
				playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			}
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// call the load-playlist routine
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default age limit is 24 hours, which is 86,400,000 ms.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				Playlist playlist = null;
				// A null or empty filename is reported as ERROR_LOADING without touching storage.
				if (filename == null || "".equals(filename)) {
					// no filename, nothing to load
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// playlistStore and playlistBuilder may still hold objects from earlier
					// intents handled by this service instance. A cancel flag on any of them
					// counts as a cancel.
					if (! cancelled && (playlistStore == null || ! playlistStore.isCancelled()) && (playlistBuilder == null || ! playlistBuilder.isCancelled())) {
						if (playlist != null) {
							// broadcast message to notify success
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is set before the broadcast, so receivers
								// can read it through getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							// broadcast message to notify failure
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist: STALE, NOT_FOUND,
							// ERROR_LOADING, or LOADING after a cancelled read.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						// broadcast message to cancel
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// call the expand-playlist routine
				Playlist original = currentPlaylist;
				if (original != null) {
					String playlistId = original.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					if (cancelled) {
						// broadcast message to cancel
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						playlist = expandPlaylist(original, filesResId, titlesResId, descriptionsResId, trackTypesResId);
					}

					if (playlistBuilder != null && playlistBuilder.isCancelled()) {
						// broadcast message to cancel
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// broadcast message to notify success
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers see the expanded playlist.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						// Saving runs only after the EXPANDED broadcast and moves the status on to
						// SAVING, then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is stored before the input is checked. savePlaylist then sets the final
				// status.
				setStatus(PlaylistStatus.SAVING);
				// call the save-playlist routine
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

}
