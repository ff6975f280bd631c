/*
 * Runs a background service that loads a playlist from a file, builds an expanded playlist from
 * string-array resources, and saves a playlist to a file. It handles one queued intent at a time
 * on the IntentService worker thread and announces each outcome with a broadcast in the default
 * category. Every status change goes through setStatus, which also writes the status name to
 * private shared preferences; the static getStatus, isLoading, isExpanding and isSaving helpers
 * read it back from any context. A successful load or expansion lands in the static
 * currentPlaylist, which EXPAND and SAVE read, so they need an earlier LOAD or setCurrentPlaylist
 * call or they report an error. A CANCEL intent is acted on in onStartCommand on the main thread,
 * setting volatile flags that the worker checks between steps.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243696_PlaylistManager extends IntentService {
	
	/**
	 * Last status passed to setStatus; the error broadcasts and onDestroy read this in-memory
	 * copy. It is volatile because onDestroy reads it on the main thread while the worker thread
	 * writes it.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Loader or saver for the step in progress, replaced by each load and save, so that
	 * onStartCommand and onDestroy can flag whichever one is current for cancellation.
	 */
	private volatile Playlist.PlaylistFile playlistStore;
	/**
	 * Expander for the expansion in progress, kept so that onStartCommand and onDestroy can cancel
	 * it from the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent in onStartCommand; the worker checks it after a load and before
	 * an expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so all instances in the process share it and it outlives each service run: a
	 * playlist loaded by one run can be expanded or saved by a later one.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * The name passed to super names the IntentService worker thread. The UNKNOWN status is set in
	 * memory only, so the preferences keep the previous run's value until the first setStatus
	 * call.
	 */
	public Audio243696_PlaylistManager() {
		super("Audio243696_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Returns what the last successful load or expansion, or setCurrentPlaylist, stored, or null
	 * if none has run in this process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, stale, failed, cancelled or unreadable. Only the
	 * missing, stale, failed and unreadable cases change the status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		Playlist playlist = null;
		this.playlistStore = new Playlist.PlaylistFile();
		if (this.playlistStore != null) {
			try {
				// The clock is read before the load, so the time spent reading the file is not
				// counted in its age.
				long now = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				// A cancelled load falls through both branches, returns null and leaves the status
				// at LOADING; onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
				if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
					long fileAge = now - this.playlistStore.timestamp;
					// If the loaded file is more than maxAgeInMilliseconds
					// milliseconds old, consider it stale; a non-positive
					// maximum age disables the check.
					if (maxAgeInMilliseconds <= 0L || fileAge >= 0L && fileAge <= maxAgeInMilliseconds) {
						playlist = this.playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * On success it broadcasts PLAYLIST_SAVED with the filename and returns early. A null
	 * playlist, a null or empty filename, or an IOException from save all fall through to
	 * ERROR_SAVING and an error broadcast carrying the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The store wraps the playlist being written and is kept in the field so that a CANCEL
			// intent can flag it; onDestroy leaves it unflagged while the status is SAVING.
			this.playlistStore = new Playlist.PlaylistFile(playlist);
			if (this.playlistStore != null) {
				try {
					this.playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					// Broadcast an intent to confirm that the playlist has
					// been saved. 
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243696.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME", filename);
					this.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		// If the playlist was not saved or if it was not "started" for
		// saving (null playlist, null filename, etc.), then broadcast
		// an error.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Both the field and the preference change on every call. commit writes synchronously on the
	 * calling thread, so the stored status is on disk before any broadcast that follows it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Record the status in the Shared Preferences for later querying 
		// by other classes within the app if necessary.
		SharedPreferences settings = this.getSharedPreferences("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243696.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Puts the current status name in STATUS, so callers call setStatus first. FILENAME and
	 * PLAYLIST_ID are added only when non-null, so receivers must allow either extra to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243696.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		this.sendBroadcast(broadcastIntent);
	}

    /**
     * Reads the value setStatus wrote under the same preferences name and key, and returns UNKNOWN
     * when nothing has been stored yet. valueOf throws IllegalArgumentException if the stored
     * string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243696.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too, so this is true during both a LOAD and an EXPAND.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other classes supply the playlist that the next EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs on the main thread, possibly while the worker is still inside a load, save or
     * expansion. The store is flagged to cancel only when the status is not SAVING and the store
     * is pending or running. The expander is cancelled whenever it is pending or running, whatever
     * the status.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
                this.playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();    
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread one intent at a time, so LOAD, EXPAND and SAVE never overlap
     * within a service instance. Each branch sets an in-progress status first, then a final
     * status, then broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243696.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME");
                // A missing max-age extra defaults to 86400000 ms, which is 24 × 60 × 60 × 1000,
                // one day; a value of 0 or less turns off the staleness check in loadPlaylist.
                long maxAgeInMilliseconds = intent.getLongExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeInMilliseconds);
                    // If the service, playlistStore or playlistExpander
                    // has been cancelled, report the load as cancelled.
                    if (this.cancelled || this.playlistStore != null && this.playlistStore.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243696.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The status stays FRESH as loadPlaylist set it. currentPlaylist
                                // is assigned before the broadcast goes out, so receivers can
                                // already read it through getCurrentPlaylist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Notify listeners that the playlist could
                            // not be loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
                            broadcastIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename skips loading altogether and is reported through
                    // the generic error broadcast.
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243696.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once into a local, so the whole expansion works on one
                // playlist; prePlaylistId keeps its id for the cancel and error broadcasts.
                Playlist pl = currentPlaylist;
                if (pl != null) {
                    String prePlaylistId = pl.id;
                    // A missing resource-id extra defaults to 0, for which getStringArray throws
                    // Resources.NotFoundException.
                    int playlistResId = intent.getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILES_RES_ID", 0);
                    int playlistTitlesResId = intent.getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int playlistDescsResId = intent.getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int playlistTypesResId = intent.getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME");
                    // Saving needs a filename that is not empty and the SAVE_AFTER_EXPANDING flag.
                    // A missing filename extra is null, which passes the empty test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(playlistFilename) && intent.getBooleanExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    // If the service has been cancelled, report the
                    // expansion as cancelled.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if (pl != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name and
                            // copies its creator, info, annotation and location; the four resource
                            // arrays go to addTracks together, and build produces the new
                            // playlist.
                            this.playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
                            if (this.playlistExpander != null) {
                                String[] downloadStrings = resources.getStringArray(playlistResId);
                                String[] titlesStrings = resources.getStringArray(playlistTitlesResId);
                                String[] descriptionsStrings = resources.getStringArray(playlistDescsResId);
                                String[] typesStrings = resources.getStringArray(playlistTypesResId);
                                this.playlistExpander.creator = pl.creator;
                                this.playlistExpander.info = pl.info;
                                this.playlistExpander.annotation = pl.annotation;
                                this.playlistExpander.location = pl.location;
                                playlist = this.playlistExpander.addTracks(downloadStrings, titlesStrings, descriptionsStrings, typesStrings).build();
                            }
                        }
                    }
                    // If the expansion hasn't been cancelled and produced
                    // a playlist, publish it and save it if asked to.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, prePlaylistId);
                    } else if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243696.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The new playlist replaces currentPlaylist before PLAYLIST_EXPANDED
                            // is sent with the new id. A requested save runs afterwards on the
                            // same thread and sends its own SAVED or error broadcast.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.sendBroadcast(broadcastIntent);
                        }
                        if (save) {
                            savePlaylist(playlist, playlistFilename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, prePlaylistId);
                    }
                    
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243696.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist sets
                // ERROR_SAVING and broadcasts an error with this filename.
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243696.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243696.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                // Cancel any running load, save or expansion.
                if (this.playlistStore != null) {
                    this.playlistStore.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // Stop the service immediately rather than waiting for
                // the current intent to finish.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
