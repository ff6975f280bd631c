package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles one load, expand or save at a time on its worker thread. Results go
 * out as broadcasts with CATEGORY_DEFAULT. The status is also written to SharedPreferences, so
 * other components can read it through the static getters without binding.
 */
public class Audio204035_PlaylistManager extends IntentService {
	static final String	                 ACTION_LOAD	             = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio204035.PlaylistManager.action.LOAD";
	static final String	                 ACTION_EXPAND	             = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio204035.PlaylistManager.action.EXPAND";
	static final String	                 ACTION_CANCEL	             = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio204035.PlaylistManager.action.CANCEL";
	static final String	                 ACTION_SAVE	             = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio204035.PlaylistManager.action.SAVE";
	static final String	                 BROADCAST_PLAYLIST_LOADED	             = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio204035.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String	                 BROADCAST_PLAYLIST_EXPANDED	             = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio204035.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String	                 BROADCAST_PLAYLIST_SAVED	             = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio204035.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String	                 BROADCAST_ERROR	             = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio204035.PlaylistManager.broadcast.ERROR";
	static final String	                 BROADCAST_PLAYLIST_NOT_LOADED	             = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio204035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String	                 EXTRA_FILENAME	             = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME";
	static final String	                 EXTRA_FILES_RES_ID	             = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILES_RES_ID";
	static final String	                 EXTRA_TITLES_RES_ID	             = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TITLES_RES_ID";
	static final String	                 EXTRA_DESCRIPTIONS_RES_ID	             = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String	                 EXTRA_TRACK_TYPES_RES_ID	             = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String	                 EXTRA_SAVE_AFTER_EXPANDING	             = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String	                 EXTRA_MAX_AGE_MILLISECS	             = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String	                 EXTRA_STATUS	             = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.STATUS";
	static final String	                 EXTRA_PLAYLIST_ID	             = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * 24 hours: 24 * 60 * 60 * 1000 = 86400000 ms.
	 */
	static final long                     DEFAULT_MAX_AGE_MILLISECS                 = 86400000;
	/**
	 * Static so the playlist outlives this service instance. It is written by onHandleIntent on
	 * the worker thread and by setCurrentPlaylist.
	 */
	private static Playlist               currentPlaylist                 = null;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent may still be running on the worker thread.
	 */
	private volatile PlaylistStatus       status                 = PlaylistStatus.UNKNOWN;
	private volatile boolean              cancelled;
	private volatile Playlist.PlaylistFile         playlistFile;
	private volatile Playlist.PlaylistExpander     expander;

	/**
	 * Default constructor.
	 */
	public Audio204035_PlaylistManager() {
		super("Audio204035_PlaylistManager");
	}

	/**
	 * Returns a reference to the current playlist, if the PlaylistManager
	 * IntentService is managing one, otherwise returns null.
	 *
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the latest stored status of the playlist manager, or UNKNOWN
	 * if no status has been stored yet.
	 *
	 * @param context				The Global context reference.
	 * @return the playlist manager's latest status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences name and the "STATUS" key must match setStatus, or this always returns
		// UNKNOWN.
		SharedPreferences prefs = context.getSharedPreferences("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio204035.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored name is no longer an enum constant, so renaming a
			// PlaylistStatus constant breaks reading values already stored.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Lets external objects set the current playlist, even if we are not loading it.
	 *
	 * @param pl		The new playlist, or null
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Returns true if we are currently expanding a playlist.
	 *
	 * @param context 			The Global context reference.
	 * @return true if expansion is happening.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if either loading or expansion is happening.
	 *
	 * @param context 			The Global context reference.
	 * @return true if this manager is busy loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if either saving or expansion is happening.
	 *
	 * @param context 			The Global context reference.
	 * @return true if this manager is busy saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only loads are cut short when the service is
		// destroyed.
		if (this.status != PlaylistStatus.SAVING && playlistFile != null && (this.playlistFile.isPending() || this.playlistFile.isRunning())) {
			this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		}
		// Pending expansions are cancelled too, not just running ones.
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * <p/>
	 * Called in a worker thread to handle an asynchronous task to load, save, or expand the playlist.
	 * <p/>
	 * Note - if we are expanding the playlist and want to save it when finished, we'll save it here.
	 *
	 * @param intent 		A command to be executed.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String file = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMsec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename skips loading and reports ERROR_LOADING. The filename
				// extra is added only when it is not null.
				if (file != null && !"".equals(file)) {
					Playlist pl = loadPlaylist(file, maxAgeMsec);
					// Any of the three cancel flags wins, even over a loaded playlist, so
					// currentPlaylist is not replaced.
					if (this.cancelled || (this.playlistFile != null && (this.playlistFile.isCancelled())) || (this.expander != null && (this.expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					} else {
						if (pl != null) {
							Intent reply = new Intent();
							reply.setAction(BROADCAST_PLAYLIST_LOADED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers calling getCurrentPlaylist see
							// the new playlist.
							currentPlaylist = pl;
							reply.putExtra(EXTRA_FILENAME, file);
							sendBroadcast(reply);
						} else {
							Intent reply = new Intent();
							reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
							reply.putExtra(EXTRA_STATUS, status.name());
							reply.putExtra(EXTRA_FILENAME, file);
							sendBroadcast(reply);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPl = getCurrentPlaylist();
				Playlist newPl = null;
				if (oldPl != null) {
					String oldPlId = oldPl.id;
					// Callers must supply all four array ids. The default 0 is not a valid
					// resource id, and getStringArray throws for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int mimeTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String file = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then reports ERROR_SAVING.
					boolean savePlAfterExpanding = (!"".equals(file) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Set by onStartCommand if a cancel arrived before this intent was reached.
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPl.id);
						return;
					} else {
						if (oldPl != null) {
							Resources res = getResources();
							if (res != null) {
								this.expander = new Playlist.PlaylistExpander(oldPl.id, oldPl.name);
								if (this.expander != null) {
									String[] mediaFiles = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descResId);
									String[] mimeTypes = res.getStringArray(mimeTypeResId);
									this.expander.description = oldPl.description;
									this.expander.author = oldPl.author;
									this.expander.category = oldPl.category;
									this.expander.artwork = oldPl.artwork;
									newPl = this.expander.addTracks(mediaFiles, titles, descriptions, mimeTypes).build();
								}
							}
						}
					}
					// Cancellation is checked before the null result, so a cancelled expansion
					// reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlId);
					} else if (newPl == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPl != null) {
							Intent reply = new Intent();
							reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
							reply.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPl;
							reply.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
							sendBroadcast(reply);
						}
						// The save runs after the EXPANDED broadcast. Status then moves to SAVING
						// and SAVED or ERROR_SAVING, and a second broadcast follows.
						if (savePlAfterExpanding) {
							savePlaylist(newPl, intent.getStringExtra(EXTRA_FILENAME));
						}
					}
				} else {
					// With no current playlist there is nothing to expand. The error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or an empty filename ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread, while the CANCEL intent itself would
				// only be queued behind the running job. Setting these flags here is how the job
				// in progress is reached. onHandleIntent later ignores the CANCEL intent.
				this.cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Attempts to load a playlist from file and records the resulting status.
	 * <p/>
	 * Note that this method call is out of the UI thread.
	 *
	 * @param filename		The filename of the playlist.
	 * @param msecMax		Maximum file age in milliseconds. We will ignore the file if it is older than that.
	 * @return the loaded playlist.
	 */
	private Playlist loadPlaylist(String filename, final long msecMax) {
		Playlist loadedPlaylist = null;
		this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile != null) {
			try {
				// The time is taken before loading, so the time spent reading does not count
				// toward the file's age.
				final long nowTime = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				if (!(this.playlistFile.isCancelled() || this.playlistFile.hasFailed())) {
					final long fileAge = nowTime - this.playlistFile.timestamp;
					// A msecMax of 0 or less disables the age check. A negative age, meaning a
					// timestamp in the future, counts as stale. With the default 86400000, a file
					// saved 25 h ago has age 90000000 and is STALE, so null is returned.
					if (msecMax > 0 && (fileAge < 0 || fileAge > msecMax)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						loadedPlaylist = this.playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This must stay before IOException, since FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Attempts to save a playlist to file. Sends an intent to the calling component about what happened (broadcast).
	 * <p/>
	 * Note that this method call is out of the UI thread.
	 *
	 * @param pl			The playlist to save.
	 * @param filename		The filename of the playlist.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistFile(pl);
			if (this.playlistFile == null) {
				return;
			} else {
				try {
					this.playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent reply = new Intent();
					reply.setAction(BROADCAST_PLAYLIST_SAVED);
					reply.addCategory(Intent.CATEGORY_DEFAULT);
					reply.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(reply);
					// Returning here skips the shared error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached for invalid arguments and for an IOException during save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the playlist manager's latest status.
	 *
	 * @param status		The new status to set.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads this.status. commit is synchronous,
		// so getStatus sees the value once this returns.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio204035.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends an error notification to the calling component.
	 *
	 * @param filename		The filename of the playlist, or null.
	 * @param plId			The ID of the playlist, or null.
	 */
	private void broadcastError(String filename, String plId) {
		Intent reply = new Intent();
		reply.setAction(BROADCAST_ERROR);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before each call, so receivers can tell which operation
		// failed and why.
		reply.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			reply.putExtra(EXTRA_FILENAME, filename);
		}
		if (plId != null) {
			reply.putExtra(EXTRA_PLAYLIST_ID, plId);
		}
		sendBroadcast(reply);
	}
}
