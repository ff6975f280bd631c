/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the current playlist with tracks from four string-array resources, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus both in a volatile
 * field and in SharedPreferences, so the static getStatus and the isExpanding-style checks can
 * read it from any ContextWrapper. Results are announced by broadcasts, and a successful load or
 * expansion replaces the static current playlist before its broadcast goes out. CANCEL is acted on
 * in onStartCommand on the main thread, setting flags that the worker checks after loading and
 * before and after expanding.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243689_PlaylistManager
extends IntentService
{
// ---------------------------------- FIELDS - PRIVATE/TRANSIENT -------------------------------

  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only from onStartCommand on the main thread and read by the worker in onHandleIntent;
   * volatile makes the write visible across the two threads.
   */
  private volatile boolean cancelled;
  /**
   * Mirror of the status last passed to setStatus; it fills the STATUS extra of broadcasts and
   * guards onDestroy, while other components read the copy in SharedPreferences instead.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

// ----------------------------------- FIELDS - PRIVATE/DURABLE --------------------------------

  private static Playlist currentPlaylist;

// ---------------------------------------- CONSTRUCTORS ---------------------------------------

  public Audio243689_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Audio243689_PlaylistManager");
  }

// -------------------------------------- METHODS - PACKAGE -------------------------------------

static boolean isExpanding(ContextWrapper contextWrapper)
{
  // Reads the persisted status, so it answers from any component without holding a service
  // instance.
  return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
}

  /**
   * True only while the last persisted status is LOADING or EXPANDING; an EXPAND that goes on to
   * save reports false once the status moves to SAVING.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
{
  PlaylistStatus status = getStatus(contextWrapper);
  return status == PlaylistStatus.LOADING ||
    status == PlaylistStatus.EXPANDING;
}

  /**
   * An EXPAND with a save counts here in both phases, as EXPANDING and then SAVING.
   */
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
{
  PlaylistStatus status = getStatus(contextWrapper);
  return status == PlaylistStatus.SAVING ||
    status == PlaylistStatus.EXPANDING;
}

// -------------------------------------- METHODS - PRIVATE/TRANSIENT ------------------------------------

  private void setStatus(PlaylistStatus newStatus)
{
  // The field is set first so later broadcasts on this thread carry the new status; commit then
  // writes synchronously, so a getStatus call after setStatus returns already sees the value.
  this.status = newStatus;

  // Same preferences file and STATUS key as getStatus; the two must stay in step or readers fall
  // back to UNKNOWN.
  SharedPreferences sharedPreferences = getSharedPreferences(
    "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager", MODE_PRIVATE);
  if (sharedPreferences != null)
  {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    if (editor != null)
    {
      editor.putString("STATUS", newStatus.name());
      editor.commit();
    }
  }
}

  /**
   * Returns the parsed playlist only when the read succeeds, isn't cancelled and, if maxAgeMs is
   * positive, the file's timestamp is neither older than maxAgeMs nor in the future; otherwise
   * returns null, leaving STALE, NOT_FOUND, ERROR_LOADING or, for a cancelled read, the caller's
   * status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMs)
{
  Playlist playlist = null;

  // Kept in the field, not a local, so onStartCommand and onDestroy can set its cancel mode while
  // the read runs.
  playlistFile = new Playlist.PlaylistFile();
  if (playlistFile != null)
  {
    try
    {
      // Time is taken before the read, so the age is measured from the start of the load.
      long now = System.currentTimeMillis();
      playlistFile.load(this, filename);
      // On a cancelled read, no status is set here, so the caller's LOADING status remains. A
      // failed read sets ERROR_LOADING.
      if ((!playlistFile.isCancelled()) &&
        (!playlistFile.hasFailed()))
      {
          long playlistAge = (now - playlistFile.timestamp);
          // With the default maxAgeMs of 86,400,000 (24 hours), a file stamped 90,000,000 ms
          // before now is STALE, one stamped 1,000 ms in the future gives an age of -1,000 and is
          // also STALE, and a maxAgeMs of 0 or less turns the check off.
          if (maxAgeMs > 0L  &&
            (playlistAge < 0L || playlistAge > maxAgeMs))
            {
              setStatus(PlaylistStatus.STALE);
            }
            else
            {
              playlist = playlistFile.toPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
            }
        }
      else if (playlistFile.hasFailed())
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    catch(FileNotFoundException e)
    {
      // FileNotFoundException extends IOException, so this catch must stay before the next one; a
      // missing file becomes NOT_FOUND rather than ERROR_LOADING and prints no stack trace.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch(IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
  }

    return playlist;
  }

  /**
   * Sends the ERROR broadcast carrying the current status field, so callers set the failure status
   * first; filename and playlistId are added as extras only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(
      "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(
      "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.STATUS",
      status.name());
    if (filename != null)
    {
      broadcastIntent.putExtra(
        "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME",
        filename);
    }
    if (playlistId != null)
    {
      broadcastIntent.putExtra(
        "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.PLAYLIST_ID",
        playlistId);
    }
    sendBroadcast(broadcastIntent);
  }

  /**
   * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the filename; a null playlist,
   * a null or empty filename, or an IOException instead ends in ERROR_SAVING and an ERROR
   * broadcast carrying the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null &&
      filename != null &&
      !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);

      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile == null)
      {
        return;
      }
      try
      {
        playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
          "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
          "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME",
          filename);
        sendBroadcast(broadcastIntent);
        // Returning here skips the shared failure path below, which both the input checks and the
        // catch fall through to.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Process-wide playlist shared by every caller and service instance; LOAD and EXPAND replace it,
   * and EXPAND and SAVE read it.
   */
  static void setCurrentPlaylist(Playlist playlist)
{
  currentPlaylist = playlist;
}

  static Playlist currentPlaylist()
{
  return currentPlaylist;
}

  /**
   * Reads the status persisted by setStatus, returning UNKNOWN when the preferences are missing or
   * hold no STATUS key; PlaylistStatus.valueOf throws IllegalArgumentException if the stored name
   * matches no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
{
  PlaylistStatus status = PlaylistStatus.UNKNOWN;

  SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
    "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager", MODE_PRIVATE);
  if (sharedPreferences != null)
  {
    if (sharedPreferences.contains("STATUS"))
    {
      status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
        PlaylistStatus.UNKNOWN.name()));
    }
  }

  return status;
}

// -------------------------------------- METHODS - OVERRIDDEN -------------------------------------

  @Override
  public void onCreate()
  {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // Unless a save is underway, a pending or running file read is told to cancel; an unfinished
    // expansion is cancelled in every case before the service shuts down.
    if (status != PlaylistStatus.SAVING &&
      playlistFile != null)
    {
      if (playlistFile.isPending() ||
        playlistFile.isRunning())
      {
        playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
      }
    }
    if (expander != null)
    {
      if (expander.isPending() ||
        expander.isRunning())
      {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService runs this on a single worker thread, one queued intent at a time, so LOAD,
    // EXPAND and SAVE never overlap within the service.
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager.action.LOAD"
        .equals(action))
      {
        // LOADING is stored before any check so isLoadingOrExpanding reports true for the whole
        // request.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(
          "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME");
        // Defaults to 86,400,000 ms, which is 24 hours, when the extra is absent.
        long maxAgeMs = intent.getLongExtra(
          "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.MAX_AGE_MILLISECS",
          86400000L);

        if (filename != null &&
          !"".equals(filename))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMs);

          // Cancellation wins over a result: even if the file loaded, a cancel seen here drops it
          // and reports CANCELLED_LOADING.
          if (cancelled ||
            (playlistFile != null &&
              playlistFile.isCancelled()) ||
            (expander != null &&
              expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(
                "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before sending so a receiver that calls currentPlaylist() already sees the new
              // playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(
                "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME",
                filename);
              sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            // The status extra tells receivers why nothing was loaded: STALE, NOT_FOUND or
            // ERROR_LOADING.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(
              "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(
              "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.STATUS",
              status.name());
            broadcastIntent.putExtra(
              "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME",
              filename);
            sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          // A null or empty filename skips loading; the ERROR broadcast then has no FILENAME extra
          // when the name was null.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager.action.EXPAND"
        .equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // EXPAND works on whatever playlist the last LOAD or EXPAND stored; with none it ends in
        // ERROR_EXPANDING and an ERROR broadcast without ids.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          // Each id must name a string-array resource; the default 0 reaches getStringArray, which
          // throws Resources.NotFoundException for an unknown id.
          int filesResId = intent.getIntExtra(
            "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra(
            "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra(
            "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra(
            "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra(
            "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME");

          boolean saveAfterExpanding = false;
          // A save is requested only for a filename other than the empty string; a null filename
          // still passes this test and is then rejected by savePlaylist with ERROR_SAVING.
          if (!"".equals(filename))
          {
            saveAfterExpanding = intent.getBooleanExtra(
              "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
              false);
          }

          Playlist expanded = null;
          // A CANCEL that reached onStartCommand before this point skips the expansion entirely.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else
          {
            if (playlist != null)
            {
              Resources resources = getResources();
              if (resources != null)
              {
                // Kept in the field so onStartCommand and onDestroy can cancel it while addTracks
                // runs.
                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                if (expander != null)
                {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);

                  // The expanded playlist takes its id and name from the constructor and these
                  // four fields from the source playlist; its tracks come from the four arrays.
                  expander.description = playlist.description;
                  expander.language = playlist.language;
                  expander.category = playlist.category;
                  expander.coverImage = playlist.coverImage;

                  expanded = expander.addTracks(files,
                    titles,
                    descriptions,
                    trackTypes).build();
                }
              }
            }
          }

          // Checked after build because expander.cancel() may be called from the main thread while
          // addTracks is running.
          if (expander != null &&
            expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expanded != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            if (expanded != null)
            {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(
                "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before sending so a receiver that calls currentPlaylist() sees the
              // expanded playlist.
              currentPlaylist = expanded;
              broadcastIntent.putExtra(
                "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.PLAYLIST_ID",
                expanded.id);
              sendBroadcast(broadcastIntent);
            }

            if (saveAfterExpanding)
            {
              // savePlaylist moves the status on to SAVING and then SAVED or ERROR_SAVING, so
              // after a save the stored status no longer reads EXPANDED.
              savePlaylist(expanded, filename);
            }
          }
          else
          {
            // Reached when no playlist was built, for instance when getResources returned null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager.action.SAVE"
        .equals(action))
      {
        // savePlaylist sets SAVING again itself; with no current playlist it ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(
          "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager.action.CANCEL"
        .equals(action))
      {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      // Runs on the main thread as each intent arrives, before super queues it for the worker, so
      // a CANCEL takes effect even while a LOAD or EXPAND is being handled.
      if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager.action.CANCEL"
        .equals(action))
      {
        cancelled = true;
        if (playlistFile != null)
        {
          playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        // stopSelf without a start id stops the service at once, which leads to onDestroy.
        stopSelf();
      }
    }

    // super still queues the intent, so CANCEL also reaches onHandleIntent, where it has no
    // further effect.
    return super.onStartCommand(intent, flags, startId);
  }
}
