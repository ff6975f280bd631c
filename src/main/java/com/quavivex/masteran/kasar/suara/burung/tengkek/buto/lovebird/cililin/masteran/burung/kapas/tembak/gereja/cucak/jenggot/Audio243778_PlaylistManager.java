/*
 * Loads, saves and expands playlists on the IntentService worker thread, and reports each outcome
 * as a broadcast carrying a status name plus a filename or playlist id. onHandleIntent picks the
 * work by action: LOAD goes through loadPlaylist, SAVE through savePlaylist, and EXPAND rebuilds
 * the current playlist from four string-array resources with a PlaylistExpander, optionally saving
 * it afterwards. A loaded or expanded playlist goes into the static currentPlaylist, so it
 * outlives this service instance and is shared through getCurrentPlaylist and setCurrentPlaylist.
 * Every status change is written to SharedPreferences, so the static checks can read it from any
 * context. CANCEL is acted on in onStartCommand, which runs at once on the main thread while the
 * worker may still be busy; it flags the running file or expander, and onHandleIntent checks those
 * flags after the work returns.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Playlist.PlaylistExpander;
import com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243778_PlaylistManager extends IntentService {	
	
	/**
	 * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
	 * the main thread to cancel the running load or save.
	 */
	private volatile PlaylistFile playlistFile = null;
	private volatile PlaylistExpander expander = null;	
	/**
	 * Static, so a playlist loaded by one service instance is still there for a later SAVE or
	 * EXPAND handled by a new instance.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared here.
	 */
	private volatile boolean cancelled = false;
	
	public Audio243778_PlaylistManager() {
		super("Audio243778_PlaylistManager");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Only an EXPAND that asks for SAVE_AFTER_EXPANDING sets this.
		boolean save = false;
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243778.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME");
				// The default is 24 hours (24 × 60 × 60 × 1000 ms); loadPlaylist skips the age
				// check when this is zero or negative.
				long maxAgeMillis = intent.getLongExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null filename adds no FILENAME extra to the error broadcast, because
				// broadcastError skips null values.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after the load returns, so a playlist that
					// loaded fully is still dropped and currentPlaylist keeps its old value.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243778.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before sending, so a receiver that calls getCurrentPlaylist
								// on PLAYLIST_LOADED sees the new playlist.
								currentPlaylist = playlist;
								playlistLoadedIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(playlistLoadedIntent);
							}
						}
						else {
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243778.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This carries whatever loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING. A cancelled file load leaves it at LOADING.
							playlistNotLoadedIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.STATUS", status.name());
							playlistNotLoadedIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistNotLoadedIntent);
						}
					}
				}
			}
			else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243778.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME");			
				// Saves the static playlist; if nothing has been loaded, savePlaylist reports
				// ERROR_SAVING.
				this.savePlaylist(currentPlaylist, filename);
			}
			else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243778.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
			else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243778.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Resources res = null;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				// A local snapshot keeps the whole expansion on one playlist even if
				// setCurrentPlaylist runs elsewhere meanwhile.
				Playlist currentPl = currentPlaylist;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				String currentPlaylistId = null;
				if (currentPl != null) {
					currentPlaylistId = currentPl.id;
					// Each of the four ids must name a string-array resource; the default 0 names
					// none.
					filesResId = intent.getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME");
					// A save is requested only when the flag is true and the filename is not
					// empty.
					if (!"".equals(filename) && intent.getBooleanExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						save = true;
					}
					// A CANCEL that has already arrived stops the expansion before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPl.id);
						return;
					}
					else if (currentPl != null) {
						res = getResources();
						if (res != null) {
							// Kept in the field so that onStartCommand or onDestroy can cancel it
							// while addTracks and build run.
							this.expander = new PlaylistExpander(currentPl.id, currentPl.name);
							if (this.expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								trackTypes = res.getStringArray(trackTypesResId);
								// The header fields are copied from the current playlist, so the
								// expanded one keeps its id, name, base URL, thumbnail, version
								// and source.
								this.expander.baseUrl = currentPl.baseUrl;
								this.expander.thumbnail = currentPl.thumbnail;
								this.expander.version = currentPl.version;
								this.expander.source = currentPl.source;
								// The four arrays are passed in the same order as their resource
								// ids.
								playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Only the expander's own flag is checked here; the cancelled field was
					// checked before the build.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent currentPlaylistExpandedIntent = new Intent();
								currentPlaylistExpandedIntent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243778.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								currentPlaylistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// As with LOAD, the static field changes before the broadcast goes
								// out.
								currentPlaylist = playlist;
								currentPlaylistExpandedIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(currentPlaylistExpandedIntent);
							}
							if (save) {
								// Runs after the EXPANDED broadcast, so the status moves EXPANDED,
								// then SAVING, then SAVED or ERROR_SAVING.
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				}
				else {
					// With no current playlist there is neither a filename nor an id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			}
		}
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// The CANCEL intent is still passed to super below and queued; onHandleIntent then
			// ignores it.
			if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243778.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
			    	// Signals the running PlaylistFile through its cancelMode; loadPlaylist and
			    	// onHandleIntent later see this through isCancelled.
			    	playlistFile.cancelMode = PlaylistFile.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A file operation is left running while the status is SAVING, so a save in progress is
		// not cut off; a load or an expansion is cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.cancelMode = PlaylistFile.CancelMode.CANCEL;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}		
		super.onDestroy();
	}
	
	/**
	 * If there is a playlist file, loads it and returns a Playlist
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		this.playlistFile = new PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before load, so time spent reading the file does not count toward its age.
				long now = System.currentTimeMillis();
				this.playlistFile.load(this, filename);
				// A cancelled load returns null and leaves the status at LOADING, and a failed one
				// sets ERROR_LOADING.
				if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
					if (this.playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					long elapsed = now - this.playlistFile.timestamp;
					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now,
					// elapsed exceeds the limit and the status is STALE. A timestamp later than
					// now gives a negative elapsed time and is also stale.
					if (maxAgeMillis > 0 && (elapsed < 0 || elapsed > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = this.playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Needs a playlist and a non-empty filename; otherwise it reports ERROR_SAVING with no file
	 * written.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {		
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the field, so a later CANCEL or onDestroy acts on this save rather than on an
		// earlier load.
		this.playlistFile = new PlaylistFile(playlist);
		if (playlistFile != null) {
			try {
				this.playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent playlistSavedIntent = new Intent();
				playlistSavedIntent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243778.PlaylistManager.broadcast.PLAYLIST_SAVED");
				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(playlistSavedIntent);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}	
	}
	
	/**
	 * Sends the status currently in the field, so each caller runs setStatus first; null filename
	 * or id values are left out of the intent.
	 */
	private void broadcastError(final String filename, final String playlistId) {		
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243778.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME", filename);			
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.PLAYLIST_ID", playlistId);			
		}
		sendBroadcast(errorIntent);
	}
	
    /**
     * Reads the status that setStatus stored and returns UNKNOWN when none is stored; valueOf
     * expects a name written by setStatus.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243778.PlaylistManager", Context.MODE_PRIVATE);    
		if (sharedPreferences != null) {
    		if (sharedPreferences.contains("STATUS")) {
    			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    		}
    	}
		return status;
    }
	
    static boolean isExpanding(final ContextWrapper contextWrapper) {    	
    	if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
        	return true;
    	}    	
    	return false;
    }
	
    /**
     * commit writes synchronously, so the stored status is already visible when the broadcast that
     * follows it is sent.
     */
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences sharedPreferences = this.getSharedPreferences("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243778.PlaylistManager", Context.MODE_PRIVATE);    
    	if (sharedPreferences != null) {
    		SharedPreferences.Editor editor = sharedPreferences.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }
    
    /**
     * True for LOADING or EXPANDING as stored in preferences, not as held in any service instance.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
        	return true;
    	}    	
    	return false;
    }
    
    /**
     * True for SAVING or EXPANDING, read from the same stored status.
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = getStatus(contextWrapper);
    	if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
        	return true;
    	}    	
    	return false;
    }
        
    /**
     * Returns the static playlist shared by all service instances in the process.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Lets other code replace the playlist that a later SAVE or EXPAND will use.
     */
    static void setCurrentPlaylist(Playlist pl) {
    	currentPlaylist = pl;
    }
    
}
