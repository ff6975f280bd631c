package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each LOAD, EXPAND or SAVE intent one at a time on a worker thread. The last status is
 * written to SharedPreferences so other components can read it through the static getters.
 */
public class Audio203839_PlaylistManager extends IntentService
{

	//-------------------------- CONSTANTS
	private static final String NAME = "Audio203839_PlaylistManager";
	/**
	 * Renaming this file makes the stored status unreachable, and getStatus then returns UNKNOWN.
	 */
	private static final String PREFS_NAME = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203839.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * This is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. It is used when a LOAD intent carries
	 * no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;
	
	final static String
			ACTION_LOAD = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203839.PlaylistManager.action.LOAD",
			ACTION_EXPAND = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203839.PlaylistManager.action.EXPAND",
			ACTION_SAVE = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203839.PlaylistManager.action.SAVE",
			ACTION_CANCEL = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203839.PlaylistManager.action.CANCEL";
	//--------------------------- BROADCAST INTENT ACTIONS
	final static String
			BROADCAST_ERROR = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203839.PlaylistManager.broadcast.ERROR",
			BROADCAST_PLAYLIST_LOADED = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203839.PlaylistManager.broadcast.PLAYLIST_LOADED",
			BROADCAST_PLAYLIST_NOT_LOADED = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
			BROADCAST_PLAYLIST_EXPANDED = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203839.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
			BROADCAST_PLAYLIST_SAVED = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203839.PlaylistManager.broadcast.PLAYLIST_SAVED";
	//--------------------------- INTENT EXTRA KEYS
	final static String
			EXTRA_FILENAME = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME",
			EXTRA_PLAYLIST_ID = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.PLAYLIST_ID",
			EXTRA_STATUS = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.STATUS",
			EXTRA_MAX_AGE_MILLISECS = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.MAX_AGE_MILLISECS",
			EXTRA_FILES_RES_ID = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILES_RES_ID",
			EXTRA_TITLES_RES_ID = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TITLES_RES_ID",
			EXTRA_DESCRIPTIONS_RES_ID = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			EXTRA_TRACK_TYPES_RES_ID = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			EXTRA_SAVE_AFTER_EXPANDING = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	//-------------------------- FIELDS
	private volatile Playlist.PlaylistFile loader;
	/**
	 * Both fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Nothing here resets this flag. Once a CANCEL arrives, any later LOAD or EXPAND handled by
	 * the same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	// The current playlist is kept here so that it is available to the
	// service and to other components.
	private static Playlist currentPlaylist;
	/**
	 * The playlist manager saves its status in the application preferences so
	 * that it can be examined even if the activity is not running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	//-------------------------- CONSTRUCTOR(S)
	/**
	 * The constructor takes no arguments, but you still have to pass a name
	 * to the superclass.
	 */
	public Audio203839_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(NAME);
	}
	
	//-------------------------- GETTERS / SETTERS
	/**
	 * This method retrieves the current playlist that the manager has loaded
	 * from disk or expanded from the resources.
	 * Note that the playlist which is returned is internal
	 * to the service should not be modified by other objects.
	 */
	static Playlist getPlaylist() { return currentPlaylist; }
	
	/**
	 * This method retrieves the last known status of the manager. The status
	 * of the manager is saved in preferences so that it can be accessed
	 * even if there is no current instance of the service running.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(p != null && p.contains(PREF_STATUS)) {
			String sStatus = p.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a name that is not a current constant.
			// Renaming or removing a PlaylistStatus constant breaks reading values already stored.
			status = PlaylistStatus.valueOf(sStatus);
		}
		return status;
	}

	/**
	 * Use this method to change the current playlist.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	//-------------------------- other methods
	/**
	 * A helper method meant to perform the details of I/O
	 * with a playlist file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if(loader != null) {
			try {
				// The time is taken before the read, so the time spent reading does not count
				// toward the age. With a timestamp of 1,000 and a readTime of 90,001,000, the age
				// is 90,000,000, which is above one day, so the result is STALE. A maxAgeMillis of
				// 0 or less turns the check off. A negative age, meaning a timestamp in the
				// future, is rejected.
				long readTime = System.currentTimeMillis();
				loader.load(this, filename);
				// After a cancelled read no status is set here, and null is returned. A failed read
				// sets ERROR_LOADING.
				if(loader.isCancelled() == false && loader.hasFailed() == false) {
					// We check the max age of the playlist
					long age = readTime - loader.timestamp;
					// If the age is too old or negative, we shouldn't
					// use the playlist
					if(maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException ex) {
				/*
				 * The status is saved so that we can check what's happening even without
				 * running.
				 */
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Saves the given playlist to a file using the file writer. Sends a broadcast if
	 * there are no errors.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING.
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Send a broadcast so that any listeners know the operation is complete
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcast);
				return;
			} catch (IOException e) {					
				e.printStackTrace();
			}
		}
		// Reached on invalid arguments or when the write throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The manager has the responsibility to save his status in the
	 * preferences so that listeners can get his last at any time.
	 */
	private void setStatus(PlaylistStatus stat) {
		status = stat;
		// Save the status in the preferences
		SharedPreferences p = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(p != null) {
			SharedPreferences.Editor e = p.edit();
			if(e != null) {
				e.putString(PREF_STATUS, stat.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows is sent.
				e.commit();
			}
		}
	}
	
	/**
	 * Send the appropriate broadcast for when an error situation occurs.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// This reads the field rather than a parameter, so setStatus must run before this method
		// for the broadcast to carry the right status.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	/**
	 * The manager will save the status of the service in preferences so that we can examine if it's running
	 * from all components. This method examines the last known status, but is only accurate if the service
	 * is always responsible about saving its status.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The manager will save the status of the service in preferences so that we can examine if it's running
	 * from all components. This method examines the last known status, but is only accurate if the service
	 * is always responsible about saving its status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The manager will save the status of the service in preferences so that we can examine if it's running
	 * from all components. This method examines the last known status, but is only accurate if the service
	 * is always responsible about saving its status.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	//-------------------------- Service implementation methods
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// During SAVING the loader is not flagged, so a save is not cancelled by destruction.
		if(status != PlaylistStatus.SAVING) {
			if(loader != null && (loader.isPending() || loader.isRunning())) {
				loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			}
		}
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
    @Override
    protected void onHandleIntent(Intent intent) {
    		if(intent != null) {
			String action = intent.getAction();
			// This will be the returned playlist
			String filename = null;
			Playlist p = null;
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
				// If we have not loaded the playlist, then try to load it.
				if(filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAge);
					// The expander tested here can be left over from an earlier EXPAND in the same
					// instance.
					if(cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						/* 
						 * If either the loading or expansion steps were cancelled, then we don't 
						 * return anything and report the cancellation instead.
						 */
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(p != null) {	
						if(p != null) {
							/*
							 * We broadcast the playlist now that it has been loaded and set the internal playlist
							 * since the loading is sequenced: listeners can be certain all modifications to
							 * the playlist are finished once they receive this broadcast.
							 */
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so receivers that call
							// getPlaylist see the new one.
							currentPlaylist = p;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						/*
						 * If we do not successfully retrieve a playlist, then we
						 * report the problem via a broadcast.
						 */
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// At this point the status is STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist already loaded or set. If there is none, the
				// result is ERROR_EXPANDING with no playlist id.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				// A missing resource extra stays 0, which is not a valid resource id, so
				// getStringArray throws Resources.NotFoundException.
				int filesResId = 0, titlesResId = 0, descResId = 0, ttResId = 0;
				boolean save = false;
				if(playlist != null) {
					playlistId = playlist.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					ttResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if(!"".equals(filename)) {
						/*
						 * Don't save it if we don't have an actual filename
						 */
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if(playlist != null) {
						Resources res = getResources();
						if(res != null) {
							expander = new Playlist.PlaylistExpander(playlistId, playlist.name);
							if(expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descResId);
								String[] trackTypes = res.getStringArray(ttResId);
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;
								playlist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(playlist != null) {
							/*
							 * We broadcast the playlist now that it has been expanded and set the internal playlist
							 * since the expansion is sequenced: listeners can be certain all modifications to
							 * the playlist are finished once they receive this broadcast.
							 */
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting for the same reason as after loading.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
					// A save happens only after a successful expansion and after the EXPANDED
					// broadcast, so the status then moves on to SAVING and SAVED or ERROR_SAVING.
					if(save) {
						savePlaylist(playlist, filename);
					}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself. This call only marks the status before
				// the arguments are checked.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
    }
}
