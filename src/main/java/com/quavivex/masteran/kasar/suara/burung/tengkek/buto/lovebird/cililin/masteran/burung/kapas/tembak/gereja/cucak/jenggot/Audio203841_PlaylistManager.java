/*
 * Background service that loads a playlist file, expands the current playlist with tracks from
 * string-array resources, and saves it, reporting each outcome by broadcast. Each action intent is
 * handled one at a time on the IntentService worker thread. Every step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so static helpers such as isLoading
 * can query progress from any context. The loaded or expanded playlist is kept in a static field
 * that later expand and save actions read, so a load or setCurrentPlaylist must come before them.
 * Cancel intents are caught early in onStartCommand, which stops the active loader or expander.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203841_PlaylistManager
        extends IntentService
{
    /**
     * Passed to the IntentService constructor, which uses it to name the worker thread.
     */
    public final static String NAME = "Audio203841_PlaylistManager";

    /**
     * Name of the private SharedPreferences file that holds the persisted status under the STATUS
     * key.
     */
    public final static String
    STATUSPREFS = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203841.PlaylistManager";

    private final static String STATUS = "STATUS";

    public final static String ACTION_LOAD = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203841.PlaylistManager.action.LOAD";

    public final static String ACTION_EXPAND = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203841.PlaylistManager.action.EXPAND";
    public final static String ACTION_SAVE = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203841.PlaylistManager.action.SAVE";
    public final static String ACTION_CANCEL = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203841.PlaylistManager.action.CANCEL";

    public final static String EXTRA_STATUS = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.STATUS";

    public final static String EXTRA_FILENAME = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME";

    /**
     * Long extra for load: a positive value is the greatest accepted age of the file's timestamp,
     * and zero or less turns the age check off.
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Int extras for expand naming the four string-array resources whose items become tracks; each
     * defaults to 0 when absent.
     */
    public final static String EXTRA_FILES_RES_ID = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Boolean extra for expand; when true and a filename is given, the expanded playlist is saved
     * to that file after the expanded broadcast.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public final static String EXTRA_PLAYLIST_ID = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.PLAYLIST_ID";

    public final static String BROADCAST_PLAYLIST_LOADED = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203841.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public final static String BROADCAST_PLAYLIST_SAVED = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203841.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public final static String BROADCAST_ERROR = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203841.PlaylistManager.broadcast.ERROR";

    public final static String BROADCAST_PLAYLIST_EXPANDED = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203841.PlaylistManager.broadcast.PLAYLIST_EXPANDED";


    /**
     * Last status passed to setStatus; volatile because it is written on the worker thread and
     * read in onDestroy on the main thread. Its name is copied into error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus
    status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the PlaylistFile of the most recent load or save, so onDestroy and a cancel intent can
     * reach it from the main thread.
     */
    private volatile Playlist.PlaylistFile
    loader;

    private volatile Playlist.PlaylistExpander
    expander;

    /**
     * Set on the main thread by a cancel intent and never cleared, so after that every load or
     * expand handled by this service instance reports as cancelled.
     */
    private volatile boolean
    cancelled;

    /**
     * Static, so it outlives a single service instance; set by a successful load or expand and by
     * setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist
    currentPlaylist;


    public Audio203841_PlaylistManager()
    {
        super(NAME);
    }


    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /**
     * Returns a Playlist only when the file loaded and is fresh. Otherwise it returns null, with
     * the status set to ERROR_LOADING, STALE or NOT_FOUND, or left unchanged when the loader was
     * cancelled.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxLastUsedDeltaMillies)
    {
        Playlist
        playlist = null;

        long
        now;

        long
        lastUsed;

        loader = new Playlist.PlaylistFile();

        if (loader != null)
        {
            try
            {
                // Taken before the load, so the time spent reading the file does not count toward
                // its age.
                now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled load returns null with the status untouched, so onHandleIntent can
                // then mark it CANCELLED_LOADING.
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);

                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;

                // For example, now = 100000 and timestamp = 40000 give an age of 60000 ms.
                lastUsed = now - loader.timestamp;

                // A negative age means a timestamp later than now, and it is treated as stale too.
                // With a limit of 50000, the 60000 ms age above is stale and no playlist is built;
                // with the default 86400000 it is fresh.
                if ( (maxLastUsedDeltaMillies > 0)
                  && ( (lastUsed < 0)
                    || (lastUsed > maxLastUsedDeltaMillies)
                     )
                   )
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    playlist = loader.toPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status, so the not-loaded broadcast lets receivers
                // tell it apart from a read error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Returns UNKNOWN when nothing has been stored yet. setStatus writes values with name(), so
     * valueOf maps them back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus
        status = PlaylistStatus.UNKNOWN;
        SharedPreferences
        prefs;

        prefs = context.getSharedPreferences(STATUSPREFS, MODE_PRIVATE);

        if ( (prefs != null)
          && prefs.contains(STATUS)
           )
        {
            status = PlaylistStatus.valueOf
                    (prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /**
     * Lets other code in the package install a playlist for later expand or save actions.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }


    /**
     * Requires a non-null playlist and a non-empty filename. On success it sets SAVED and
     * broadcasts PLAYLIST_SAVED with the filename. On bad input or an IOException it sets
     * ERROR_SAVING and broadcasts an error with the filename, which may be null.
     */
    private void savePlaylist(Playlist playlist,
                              String filename)
    {
        boolean
        saved = false;

        if ( (playlist != null)
          && (filename != null)
          && !"".equals(filename)
           )
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistFile(playlist);

            if (loader == null)
                return;

            try
            {
                loader.save(this, filename);

                // Reached only when save returned without throwing, so the success broadcast is
                // never sent for a failed write.
                saved = true;

                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();

                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);

                sendBroadcast(broadcast);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }


    /**
     * Updates the in-memory status and persists it. commit writes synchronously, so a readStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        SharedPreferences.Editor
        e;

        status = newStatus;

        SharedPreferences
        prefs = getSharedPreferences(STATUSPREFS, MODE_PRIVATE);

        if (prefs != null)
        {
            e = prefs.edit();

            if (e != null)
            {
                e.putString(STATUS, newStatus.name());
                e.commit();
            }
        }
    }


    /**
     * Sends BROADCAST_ERROR carrying the current status name, which tells receivers which step
     * failed; the filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent
        broadcast = new Intent();

        broadcast.setAction(Audio203841_PlaylistManager.BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(Audio203841_PlaylistManager.EXTRA_STATUS, status.name());

        if (filename != null)
            broadcast.putExtra(Audio203841_PlaylistManager.EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcast.putExtra( Audio203841_PlaylistManager.EXTRA_PLAYLIST_ID,
                                 playlistId
                              );

        sendBroadcast(broadcast);
    }


    /**
     * These queries read the persisted status, so they work from any context without a reference
     * to this service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus
        status;

        status = readStatus(context);

        return ( (status == PlaylistStatus.LOADING)
              || (status == PlaylistStatus.EXPANDING)
               );
    }


    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus
        status;

        status = readStatus(context);

        return ( (status == PlaylistStatus.SAVING)
              || (status == PlaylistStatus.EXPANDING)
                // saving is a subprocess of expanding
               );
    }


    @Override
    public void onCreate()
    {
        super.onCreate();
    }


    /**
     * On shutdown, a running or pending loader is switched to CANCEL and a running or pending
     * expander is cancelled.
     */
    @Override
    public void onDestroy()
    {
        // savePlaylist also stores its PlaylistFile in loader, so this check keeps a save in
        // progress from being switched to cancel.
        if ( (status != PlaylistStatus.SAVING)
                 // saving is not canceled
          && (loader != null)
          && (loader.isRunning() || loader.isPending())
           )
        {
            loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }

        if ( (expander != null)
          && (expander.isRunning() || expander.isPending())
           )
        {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Runs on the worker thread for one queued intent. LOAD, EXPAND and SAVE each set an
     * in-progress status first, so the static queries report the work as soon as it starts.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        String
        intentAction;
        String
        filename;
        String
        file = "";
        Intent
        broadcast;
        Playlist
        playlist = null;
        Playlist
        newPlaylist = null;
        long
        maxLastUsed;
        int
        filesResId;
        int
        titlesResId;
        int
        descriptionsResId;
        int
        trackTypesResId;
        String[]
        files;
        String[]
        titles;
        String[]
        descriptions;
        String[]
        trackTypes;
        Resources
        res;

        if (intent != null)
        {
            intentAction = intent.getAction();

            if (ACTION_LOAD.equals(intentAction))
            {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the limit is 86400000 ms, so files older than 24
                // hours count as stale.
                maxLastUsed = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if ( (filename != null)
                  && !"".equals(filename)
                   )
                {
                    playlist = loadPlaylist(filename, maxLastUsed);

                    // Cancellation overrides any result: even a loaded playlist is discarded and
                    // reported as CANCELLED_LOADING when the flag or either worker shows
                    // cancelled.
                    if ( cancelled
                      || ( (loader != null)
                        && loader.isCancelled()
                         )
                      || ( (expander != null)
                        && expander.isCancelled()
                         )
                       )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The playlist becomes current before the broadcast is sent, so
                            // receivers can already read it through getCurrentPlaylist.
                            currentPlaylist = playlist;

                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(broadcast);
                        }
                    }
                    else
                    {
                        // Reached for stale, missing or unreadable files; the status extra tells
                        // receivers which, for example STALE when the age passed the limit.
                        broadcast = new Intent();

                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // An absent or empty filename is reported as an error, not as a not-loaded
                    // result.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            }
            else
            if (ACTION_EXPAND.equals(intentAction))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist kept by an earlier load or setCurrentPlaylist;
                // when there is none, it fails with ERROR_EXPANDING.
                playlist = currentPlaylist;

                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);//optional
                    // file stays empty unless saving was requested, and an empty file skips the
                    // save below.
                    if ( !"".equals(filename)
                      && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                       )
                    {
                        file = filename;
                    }

                    // A cancel received before expansion starts ends the action here, without
                    // building anything.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null)
                    {
                        res = getResources();

                        if (res != null)
                        {
                            // The expander starts from the current playlist's id and name, copies
                            // its description, author, category and cover, and then adds the
                            // tracks from the four resource arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null)
                            {
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descriptions = res.getStringArray(descriptionsResId);
                                trackTypes = res.getStringArray(trackTypesResId);

                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.cover = playlist.cover;

                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander's cancel flag is checked after build, so a cancel that arrives
                    // during expansion discards the result.
                    if ( (expander != null)
                      && expander.isCancelled()
                       )
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (newPlaylist != null)
                        {
                            broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // As with load, the new playlist replaces the current one before
                            // receivers are told.
                            currentPlaylist = newPlaylist;

                            broadcast.putExtra( Audio203841_PlaylistManager.EXTRA_PLAYLIST_ID,
                                                 newPlaylist.id
                                              );

                            sendBroadcast(broadcast);
                        }

                        // Saving runs after the expanded broadcast in the same call, moving the
                        // status on to SAVING and then to SAVED or ERROR_SAVING.
                        if (!"".equals(file))
                            savePlaylist(newPlaylist, file);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else
            if (ACTION_SAVE.equals(intentAction))
            {
                // Saves whichever playlist is current; when there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else
            if (ACTION_CANCEL.equals(intentAction))
            {
            }
        }
    }


    /**
     * Runs on the main thread as each intent arrives, before it is queued. This lets a cancel take
     * effect while the worker is still handling another intent. The cancel intent is still queued
     * afterwards, and its branch in onHandleIntent does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if ( (intent != null)
          && ACTION_CANCEL.equals(intent.getAction())
           )
        {
            cancelled = true;

            if (loader != null)
            {
                loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }

            if (expander != null)
                expander.cancel();

            // Stops the service, which leads to onDestroy.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
