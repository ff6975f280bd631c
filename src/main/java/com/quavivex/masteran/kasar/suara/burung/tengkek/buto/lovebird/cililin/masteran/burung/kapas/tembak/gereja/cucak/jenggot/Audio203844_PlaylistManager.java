/*
 * Runs playlist work as an IntentService: LOAD reads a playlist file and checks its age, EXPAND
 * builds a fuller playlist from the shared current playlist plus four string-array resources, and
 * SAVE writes the current playlist to a file. onHandleIntent handles each queued intent on the
 * worker thread. onStartCommand intercepts CANCEL on the main thread so it can flag the running
 * loader or expander at once. Each step records its PlaylistStatus both in a field and under
 * STATUS in private SharedPreferences, which the static readers query from any context. Results go
 * out as broadcasts, and a successful load or expand replaces the static current playlist.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203844_PlaylistManager extends IntentService {
    /**
     * Set by the EXPAND branch on the worker thread and read by onStartCommand and onDestroy on
     * the main thread; volatile makes the latest expander visible to those cancel paths.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Holds whichever PlaylistFile is loading or saving at the moment, since loadPlaylist and
     * savePlaylist both assign it; the cancel paths change its cancelMode rather than stopping it
     * directly.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    /**
     * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND branches check it to
     * report a cancelled outcome, and nothing in this class clears it.
     */
    private volatile boolean cancelled;
    
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name, and onDestroy reads it to spare a save in
     * progress.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives a single service instance: EXPAND and SAVE read it, while a
     * successful LOAD or EXPAND, or any setCurrentPlaylist caller, replaces it.
     */
    private static Playlist currentPlaylist;
        
    public Audio203844_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio203844_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A loader still running or pending is told to cancel unless the status is SAVING, so
        // destroying the service does not interrupt a save that is underway.
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning()
                        || playlistLoader.isPending())) {
            playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }
        // An expander is cancelled whenever it is still running or pending, whatever the status.
        if (playlistExpander != null 
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        Audio203844_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so callers outside the service can ask;
     * EXPANDING also counts as saving. As in isLoading, isExpanding and readStatus, a missing
     * STATUS key yields UNKNOWN, and a stored string that names no PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static boolean isSaving(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(
                "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            String statusStr = PlaylistStatus.UNKNOWN.name();
            if (sp.contains("STATUS")) {
                statusStr = sp.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
            }
                status = PlaylistStatus.valueOf(statusStr);
        }
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here too, so during an expand both isSaving and isLoading return
     * true.
     */
    static boolean isLoading(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(
                "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            String statusStr = PlaylistStatus.UNKNOWN.name();
            if (sp.contains("STATUS")) {
                statusStr = sp.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
            }
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * True only for EXPANDING, unlike the two readers above.
     */
    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(
                "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            String statusStr = PlaylistStatus.UNKNOWN.name();
            if (sp.contains("STATUS")) {
                statusStr = sp.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
            }
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns the persisted status itself; with no STATUS key it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(
                "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            String statusStr = PlaylistStatus.UNKNOWN.name();
            if (sp.contains("STATUS")) {
                statusStr = sp.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name());
            }
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored. Each branch sets its in-progress status first, so the static
        // readers see LOADING, EXPANDING or SAVING while the work runs.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent
                        .getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME");
                // maxAge defaults to 1000*60*60*24 = 86,400,000 ms, one day, when the extra is
                // absent; a value of 0 or below turns off the staleness check in loadPlaylist.
                long maxAge = intent.getLongExtra(
                        "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        1000*60*60*24);
                // A null or empty filename fails at once with ERROR_LOADING; broadcastError then
                // leaves out the filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after the load returns, and it wins over whatever
                    // status loadPlaylist set, even FRESH; the expander test also catches an
                    // expander left cancelled by an earlier EXPAND in this instance.
                    if (cancelled || (playlistLoader != null
                            && playlistLoader.isCancelled())
                            || (playlistExpander != null
                                    && playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    } else {
                        // processLoadedFile broadcasts PLAYLIST_LOADED for a playlist, or
                        // PLAYLIST_NOT_LOADED with the status loadPlaylist left, for example
                        // NOT_FOUND or STALE, when it gets null.
                        processLoadedFile(filename, loadedPlaylist);
                    }
                }
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the static current playlist, so a LOAD or setCurrentPlaylist
                // must have supplied one; otherwise the outer else reports ERROR_EXPANDING with no
                // filename or id.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent, so all four extras
                    // are needed for getStringArray to find the arrays.
                    int playlistFilesId = intent
                            .getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    int playlistTitlesId = intent
                            .getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    int playlistDescriptionsId = intent
                            .getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    int trackTypesId = intent
                            .getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    String filename = intent
                            .getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;
                    // Saving is requested only with the SAVE_AFTER_EXPANDING flag. A null filename
                    // passes this empty-string test, and savePlaylist then reports ERROR_SAVING
                    // for it.
                    if (!"".equals(filename) && intent.getBooleanExtra(
                            "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false)) {
                        saveAfterExpanding = true;
                    }  
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this point skips the build entirely.
                    if (cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander is stored in the field before the build, so a
                                // CANCEL arriving meanwhile can reach it through onStartCommand.
                                playlistExpander = new 
                                        Playlist.PlaylistExpander(
                                                currentPlaylist.id,
                                                currentPlaylist.name);
                                if (playlistExpander != null) {
                                    String[] trackFiles = res.getStringArray(
                                            playlistFilesId);
                                    String[] trackTitles = res.getStringArray(
                                                    playlistTitlesId);
                                    String[] trackDescriptions = res.getStringArray(
                                            playlistDescriptionsId);
                                    String[] trackTypes = res.getStringArray(
                                                    trackTypesId);
                                    // Author, category, description and image are copied from the
                                    // current playlist; only the tracks come from the resource
                                    // arrays.
                                    playlistExpander.author = 
                                            currentPlaylist.author;
                                    playlistExpander.category = 
                                            currentPlaylist.category;
                                    playlistExpander.description = 
                                            currentPlaylist.description;
                                    playlistExpander.image = 
                                            currentPlaylist.image;
                                    expandedPlaylist = playlistExpander.
                                        addTracks(trackFiles, trackTitles, trackDescriptions,
                                                        trackTypes).build();
                                }
                            }
                        }
                    }
                    // The cancel test comes before the null test, so a playlist built while
                    // cancellation was requested is discarded and reported as CANCELLED_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is set before processExpandedFile replaces the current playlist
                        // and broadcasts; an optional save then moves the status on to SAVING and
                        // then SAVED or ERROR_SAVING.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        processExpandedFile(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever the static current playlist is; a null playlist or a
                // missing filename ends in ERROR_SAVING inside savePlaylist.
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent
                        .getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Writes both the field and the STATUS preference; commit writes synchronously, so the static
     * readers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(
                "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the ERROR broadcast carrying the current status field, so callers set the failure
     * status before calling it; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent uiIntent = new Intent();
        uiIntent.setAction(
                "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager.broadcast.ERROR");
        uiIntent.addCategory(Intent.CATEGORY_DEFAULT);
        uiIntent.putExtra(
                "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            uiIntent.putExtra(
                    "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            uiIntent.putExtra(
                    "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        this.sendBroadcast(uiIntent);
    }
    
    /**
     * For a non-null playlist, the playlist becomes the current one before PLAYLIST_LOADED is
     * sent, so receivers that call getCurrentPlaylist get it; this broadcast carries only the
     * filename.
     */
    private void processLoadedFile(String filename, Playlist playlist) {
        if (playlist != null) {
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(
                        "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(playlist);
                loadedIntent.putExtra(
                        "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME",
                        filename);
                this.sendBroadcast(loadedIntent);
            }
        } else {
            // A null playlist yields PLAYLIST_NOT_LOADED with the status name and filename, and
            // leaves the current playlist unchanged.
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(
                    "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedIntent.putExtra(
                    "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.STATUS",
                    status.name());
            loadedIntent.putExtra(
                    "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME",
                    filename);
            this.sendBroadcast(loadedIntent);
        }
    }

    /**
     * Returns null on every path except a successful fresh read. When the file is cancelled after
     * open, the status is left as the caller set it, and a failed read sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Assigned to the field before load, so a CANCEL or onDestroy on the main thread can set
        // its cancelMode while load runs.
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The time is taken before load, so age is measured from when loading began; for
                // example, a timestamp 1,000 ms before that moment gives an age of 1,000.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(
                        Audio203844_PlaylistManager.this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // nothing to read
                    if (playlistLoader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = currentTime - playlistLoader.timestamp;
                    // A negative age means timestamp lies in the future, and that also counts as
                    // stale. Example: with the one-day default, a file saved 25 hours ago is
                    // STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader
                                .toPlaylist(Audio203844_PlaylistManager.this);
                        this.setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING plus an ERROR broadcast,
     * without touching any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            // SAVING is set again here because EXPAND calls this directly while the status is
            // EXPANDED; onDestroy relies on SAVING to leave the save alone.
            this.setStatus(PlaylistStatus.SAVING);
            // The wrapping PlaylistFile goes into playlistLoader, so a CANCEL sets its cancelMode
            // just as it does for a load.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(Audio203844_PlaylistManager.this,
                            filename);
                    // SAVED and the PLAYLIST_SAVED broadcast follow only when save returns without
                    // throwing; an IOException, including FileNotFoundException, goes to
                    // ERROR_SAVING.
                    this.setStatus(PlaylistStatus.SAVED);
                    Intent uiIntent = new Intent();
                    uiIntent.setAction(
                            "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    uiIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    uiIntent.putExtra(
                            "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME",
                            filename);
                    this.sendBroadcast(uiIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * A null playlist is ignored without any broadcast; otherwise PLAYLIST_EXPANDED carries only
     * the playlist id.
     */
    private void processExpandedFile(Playlist playlist) {
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(
                    "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            loadedIntent.putExtra(
                    "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.id);
            this.sendBroadcast(loadedIntent);
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued for onHandleIntent, so CANCEL takes
        // effect while an earlier intent is still being handled on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager.action.CANCEL".equals(action)) {
                // The flag, the loader's cancelMode and the expander's cancel() together cover
                // both a step not yet started and one already running.
                this.cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf asks the service to stop, which leads to onDestroy.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still passed to IntentService, which queues it for
        // onHandleIntent; the CANCEL branch there does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
