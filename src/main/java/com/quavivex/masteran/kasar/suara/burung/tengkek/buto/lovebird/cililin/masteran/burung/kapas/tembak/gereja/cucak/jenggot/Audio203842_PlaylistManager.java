/*
 * Runs a queued background service that loads, expands and saves one shared playlist, and reports
 * each outcome through broadcasts carrying the filename, playlist id or status name. IntentService
 * hands each started intent to onHandleIntent on a single worker thread, one at a time. The
 * playlist lives in a static field, so a SAVE or EXPAND works only after a LOAD or EXPAND has
 * filled it. Every status change is persisted to private shared preferences, so other components
 * can query progress through the static helpers without binding. A cancel intent is caught in
 * onStartCommand on the main thread, before queuing, and flags the running file job or expander.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203842_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds only the status key; getStatus and setStatus must use the same
     * name, or readers only ever see UNKNOWN.
     */
    private static final String SHARED_PREFS_FILE_PLAYLIST_MANAGER = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203842.PlaylistManager";

    private static final String SHARED_PREFS_KEY_STATUS = "STATUS";

    /**
     * Actions for started intents, dispatched in onHandleIntent; CANCEL is acted on in
     * onStartCommand instead, so it can interrupt a request already running.
     */
    public static final String ACTION_CANCEL = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203842.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203842.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD   = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203842.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE   = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203842.PlaylistManager.action.SAVE";

    /**
     * Keys for extras on incoming intents and outgoing broadcasts; the four resource id extras
     * must each name a string array for an expand to work.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME                 = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID             = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS        = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID              = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS                   = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID            = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID       = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Broadcasts are sent with CATEGORY_DEFAULT; ERROR carries the status name, so receivers can
     * tell which step failed or was cancelled.
     */
    public static final String BROADCAST_ACTION_ERROR            = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203842.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED  = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203842.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED    = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203842.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED= "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED     = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203842.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Static, so the playlist outlives a single request; LOAD and EXPAND replace it, SAVE writes
     * it out, and other package code reaches it through the getter and setter.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy write it on the main thread while
     * onHandleIntent reads it on the worker; this class sets it but never resets it.
     */
    private volatile boolean cancelled = false;

    /**
     * The file job and expander of the current request, kept so the main thread can cancel them;
     * each is replaced when a new load, save or expand begins.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Last status passed to setStatus, held in memory; broadcastError reads it for the STATUS
     * extra instead of reading preferences back.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio203842_PlaylistManager() {
        super("Audio203842_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
     * read leaves the status as it was, and a failed one sets ERROR_LOADING. The time is taken before reading, so a slow
     * read does not age the file. A maxAge of 0 or less disables the age check. A negative age,
     * meaning lastModified is in the future, counts as stale. Example: with 86400000 ms and a file
     * written 25 hours ago, the age of 90000000 is over the limit, so the status is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
        Playlist result = null;
        // Stored in the field before the read starts, so onStartCommand or onDestroy can set its
        // cancel mode while load is running.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled read matches neither branch, and onHandleIntent then sees
                // isCancelled and reports CANCELLED_LOADING itself.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING; the caller then sends
                // PLAYLIST_NOT_LOADED with that status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status that setStatus persisted, so it works from any context even when the
     * service is not running; UNKNOWN is returned when nothing has been stored yet. Enum valueOf
     * throws IllegalArgumentException for a string that matches no constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_FILE_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(SHARED_PREFS_KEY_STATUS)) {
            String storedStatus = sharedPreferences.getString(
                    SHARED_PREFS_KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()
            );
            result = PlaylistStatus.valueOf(storedStatus);
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, which is what SAVE gets before any load or expand, or a null or empty
     * filename, reports ERROR_SAVING on the ERROR broadcast without touching any file. Otherwise a
     * success sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field like a load job, but onDestroy skips cancelling while the status
            // is SAVING, so a write that has started is allowed to finish.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets both the field and the preferences; commit writes synchronously, so getStatus callers
     * see the new value before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_FILE_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFS_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so setStatus must be called first for the broadcast
     * to name the right cause; filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These queries read the persisted status, so they reflect the last state written even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A pending or running load is told to stop through its cancel mode, but a save in
        // progress is left alone.
        if (status != PlaylistStatus.SAVING && playlistFile !=null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted first, so isLoadingOrExpanding returns true for the whole read.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                Playlist result = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age: one day
                long maxAgeInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips the read and reports ERROR_LOADING with no
                // filename extra.
                if (filename != null && !"".equals(filename)) {
                    result = loadPlaylist(filename, maxAgeInMilliseconds);
                    // Cancellation is checked before the result, so a cancelled read is reported
                    // as CANCELLED_LOADING on the ERROR broadcast even though loadPlaylist left
                    // the status unchanged. The expander check also applies to an expander left in
                    // the field by an earlier expand on this instance.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    } else if (result != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast, so receivers calling
                        // getCurrentPlaylist get it; the status stays FRESH, as loadPlaylist set
                        // it.
                        currentPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The expand works on whatever playlist an earlier LOAD or EXPAND left; if there
                // is none, it reports ERROR_EXPANDING with neither filename nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four ids must be supplied, because a missing extra reads as 0, which is
                    // not a valid resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces false. Example: filename "" with the flag true
                    // gives false. A null filename keeps the flag true, and savePlaylist then
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist result;
                    // A cancel that arrived before expanding began reports CANCELLED_EXPANDING
                    // with the playlist id and ends the request.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        result = null;
                        return;
                    } else {
                        result = null;

                        if (playlist != null) {

                            Resources resources = getResources();
                            if (resources != null) {

                                // Assigned to the field before tracks are added, so a cancel from
                                // the main thread can reach it while it builds.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                                if (expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Owner and source data are not constructor arguments, so they
                                    // are copied over for the built playlist to keep them.
                                    expander.owner = playlist.owner;
                                    expander.sourceType = playlist.sourceType;
                                    expander.sourceName = playlist.sourceName;
                                    expander.sourceFlag = playlist.sourceFlag;
                                    result = expander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                                }

                            }


                        }
                    }
                    // As for LOAD, cancellation takes precedence over whatever result was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the current one before the broadcast, and
                        // a save that follows writes this new playlist.
                        currentPlaylist = result;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                        sendBroadcast(broadcastIntent);
                        // With saving on, the status moves from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING, and each step sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this intent is dequeued, which an
                // earlier queued LOAD or EXPAND may have replaced since it was sent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        // Runs on the main thread when the intent arrives, so a cancel takes effect while the
        // worker is busy; the intent still goes to super and is queued, where onHandleIntent
        // ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without an id stops the service even if other requests are queued, and
            // onDestroy then cancels any job that is still pending.
            stopSelf();
        }
        return super.onStartCommand(intent, flag, startId);
    }
}
