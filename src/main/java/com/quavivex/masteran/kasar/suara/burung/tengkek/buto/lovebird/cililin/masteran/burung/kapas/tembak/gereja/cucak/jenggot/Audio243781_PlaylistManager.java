package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists in the background and records its last
 * status in shared preferences. Results are published as broadcasts.
 */
public class  Audio243781_PlaylistManager extends IntentService {

  // ************************************************************************************************
  // Intent actions

  /** Loads a playlist from file. */
  public static final String ACTION_LOAD = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243781.PlaylistManager.action.LOAD";
  /** Expands the current playlist from resource arrays. */
  public static final String ACTION_EXPAND = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243781.PlaylistManager.action.EXPAND";
  /** Saves the current playlist to file. */
  public static final String ACTION_SAVE = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243781.PlaylistManager.action.SAVE";
  /** Cancels running work and stops the service. */
  public static final String ACTION_CANCEL = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243781.PlaylistManager.action.CANCEL";

  // --------------------------------------------
  // Intent extras

  /** The name of the playlist file to load or save. */
  public static final String EXTRA_FILENAME = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME";

  /** The maximum age in milliseconds of a saved playlist that may still be loaded. */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /** The resource id of the string array holding the audio files. */
  public static final String EXTRA_FILES_RES_ID = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILES_RES_ID";

  /** The resource id of the string array holding the track titles. */
  public static final String EXTRA_TITLES_RES_ID = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TITLES_RES_ID";

  /** The resource id of the string array holding the track descriptions. */
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  /** The resource id of the string array holding the track types. */
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /** Boolean flag; when set, the expanded playlist is saved to EXTRA_FILENAME. */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /** The id of the playlist concerned. */
  public static final String EXTRA_PLAYLIST_ID = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.PLAYLIST_ID";

  /** The status name of the service when the broadcast was sent. */
  public static final String EXTRA_STATUS = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.STATUS";

  // ************************************************************************************************
  // Broadcast actions, all sent with category android.intent.category.DEFAULT

  /** Sent when a playlist was loaded; carries EXTRA_FILENAME. */
  public static final String BROADCAST_PLAYLIST_LOADED = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243781.PlaylistManager.broadcast.PLAYLIST_LOADED";

  /** Sent when a playlist could not be loaded; carries EXTRA_STATUS and EXTRA_FILENAME. */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  /** Sent when a playlist was expanded; carries EXTRA_PLAYLIST_ID. */
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243781.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  /** Sent when a playlist was saved; carries EXTRA_FILENAME. */
  public static final String BROADCAST_PLAYLIST_SAVED = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243781.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /** Sent on errors and cancellations; carries EXTRA_STATUS and, where known, EXTRA_FILENAME
   and EXTRA_PLAYLIST_ID. */
  public static final String BROADCAST_ERROR = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243781.PlaylistManager.broadcast.ERROR";

  // ************************************************************************************************
  // ------------------------

  private static Playlist currentPlaylist;

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
   * onHandleIntent runs on the worker thread. Both sides read and write them.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * This flag is never reset. After a CANCEL, any LOAD or EXPAND still handled by this instance
   * ends as cancelled.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  // ************************************************************************************************
  // CONSTRUCTORS

  /** Constructor. */
  public Audio243781_PlaylistManager() {
    // This name is given to the worker thread. Intents are handled on it one at a time, in arrival
    // order.
    super("Audio243781_PlaylistManager");
  }

  // ************************************************************************************************
  // STATIC METHODS

  /* Returns the playlist held in memory, if any. */
  static Playlist getCurrentPlaylist() {
    // This is static, so it outlives the service instance and is shared with any component in the
    // same process.
    return currentPlaylist;
  }

  /* Reads the last saved status from the shared preferences, UNKNOWN if none was saved. */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The preferences name must match the one in saveStatus. Mode 0 is Context.MODE_PRIVATE.
    SharedPreferences prefs = ctx.getSharedPreferences(
        "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243781.PlaylistManager", MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      String saved = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      // The stored value must be a PlaylistStatus name. saveStatus only ever writes value.name().
      status = PlaylistStatus.valueOf(saved);
    }
    return status;
  }

  /* Replaces the playlist in memory without saving it to file. */
  static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

  /* Returns true if the saved status is EXPANDING. */
  static boolean isExpanding(ContextWrapper ctx) {
    return readStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  /* Returns true if the saved status is LOADING or EXPANDING. */
  static boolean isLoading(ContextWrapper ctx) {
    PlaylistStatus s = readStatus(ctx);
    // EXPANDING counts as loading here because expanding replaces the playlist held in memory.
    return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
  }

  /* Returns true if the saved status is SAVING or EXPANDING. */
  static boolean isSaving(ContextWrapper ctx) {
    PlaylistStatus s = readStatus(ctx);
    // EXPANDING counts as saving here because an expand may be followed by a save.
    return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
  }

  // ************************************************************************************************
  // CONTEXT

  @Override
  public void onCreate() {
    super.onCreate();
  }

  /**
   * While the status is SAVING, running file work is not cancelled here, so a save is left to
   * finish.
   */
  @Override
  public void onDestroy() {
    // cancel unfinished file work unless saving, and any unfinished expanding
    if (status != PlaylistStatus.SAVING
        && playlistFile != null
        && (playlistFile.isPending() || playlistFile.isRunning())) {
      playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
    }
    if (playlistExpander != null
        && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  // ************************************************************************************************
  // ASYNC

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {

      String action = intent.getAction();

      // --------------------------------------------------------
      // LOAD Action

      if (ACTION_LOAD.equals(action)) {

        saveStatus(PlaylistStatus.LOADING);

        // get extras
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. This still fits in an int
        // before widening to long.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

        // A null or empty filename is not loaded. It ends as ERROR_LOADING with an error
        // broadcast.
        if (filename != null && !"".equals(filename)) {
          Playlist loaded = loadPlaylist(filename, maxAgeMillis);

          // This is checked after loading, so a playlist read just before a cancel is discarded.
          if (cancelled || (playlistFile != null && playlistFile.isCancelled())
              || (playlistExpander != null && playlistExpander.isCancelled())) {
            // finish early
            saveStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }

          // publish results
          if (loaded != null) {
            if (loaded != null) {
              Intent i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_LOADED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // keep the playlist in memory for the receivers
              setCurrentPlaylist(loaded);
              i.putExtra(EXTRA_FILENAME, filename);
              this.sendBroadcast(i);
            }

          } else {
            // file not found, stale or not readable

            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILENAME, filename);
            this.sendBroadcast(i);
          }
        } else {
          saveStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }

      // --------------------------------------------------------
      // EXPAND Action

      } else if (ACTION_EXPAND.equals(action)) {

        saveStatus(PlaylistStatus.EXPANDING);

        Playlist expanded = null, playlist = getCurrentPlaylist();
        boolean saveAfterExpanding = false;
        String saveFilename = null, playlistId = null;

        // get extras and loaded playlist, if available
        if (playlist != null) {

          playlistId = playlist.id;
          // A missing id extra defaults to 0, which is not a valid resource id.
          // Resources.getStringArray throws Resources.NotFoundException for it, so all four ids
          // must be sent.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          saveFilename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check. savePlaylist then rejects it and reports
          // ERROR_SAVING.
          if (!"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
            saveAfterExpanding = true;
          }

          // expand playlist, unless was cancelled
          if (cancelled) {
            saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // A new expander is made per intent and kept in the field so onStartCommand and
              // onDestroy can cancel it.
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

              if (playlistExpander != null) {

                // read the track data from the given resource arrays
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);

                // copy the playlist's settings to the expander, then expand
                Playlist.PlaylistExpander expander = playlistExpander;
                expander.sortKey = playlist.sortKey;
                expander.groupKey = playlist.groupKey;
                expander.sortOrder = playlist.sortOrder;
                expander.filter = playlist.filter;
                expanded = expander
                    .addTracks(files, titles, descriptions, trackTypes)
                    .build();
              }
            }
          }

          // A cancel that arrives during expand is detected here, and the expanded result is
          // dropped without replacing the playlist.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            // finish early
            saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }

          // publish results
          if (expanded == null) {
            saveStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);

          } else {

            saveStatus(PlaylistStatus.EXPANDED);

            if (expanded != null) {
              Intent i = new Intent();
              i.setAction(BROADCAST_PLAYLIST_EXPANDED);
              i.addCategory(Intent.CATEGORY_DEFAULT);
              // keep the playlist in memory for the receivers
              setCurrentPlaylist(expanded);
              i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              this.sendBroadcast(i);
            }

            // SAVE playlist (OPTIONALLY)
            if (saveAfterExpanding) {
              // Saving runs after the EXPANDED broadcast, so the status moves on to SAVING and
              // then SAVED or ERROR_SAVING. This sends a second broadcast.
              savePlaylist(expanded, saveFilename);
            }

          }

        } else {
          saveStatus(PlaylistStatus.ERROR_EXPANDING);
          // With no playlist in memory there is nothing to expand and no id to report.
          broadcastError(null, null); // note no playlistId
        }

      // --------------------------------------------------------
      // SAVE Action

      } else if (ACTION_SAVE.equals(action)) {

        saveStatus(PlaylistStatus.SAVING);

        // get extras
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        // get loaded playlist, if available
        Playlist playlist = getCurrentPlaylist();

        // save playlist, if possible
        savePlaylist(playlist, filename);

      // --------------------------------------------------------
      // CANCEL Action

      } else if (ACTION_CANCEL.equals(action)) {

        // NO OP: cancelling is handled in onStartCommand()

      }
    }
  }

  // ************************************************************************************************
  // HELPERS

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {

      String action = intent.getAction();

      // This runs on the main thread as soon as the intent arrives, ahead of the queued work. The
      // CANCEL intent is still queued by super.onStartCommand and reaches onHandleIntent as a
      // no-op.
      if (ACTION_CANCEL.equals(action)) {

        // set cancelled flag for work still queued or running
        cancelled = true;

        // ask running file and expanding work to stop
        if (playlistFile != null) {
          playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }
        if (playlistExpander != null) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /* Loads the playlist from the given file. Returns the playlist if it was read and is not older
  than maxAgeMillis (when that is positive), else null; the outcome is recorded as status. */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    // The file is kept in the field so a cancel from the main thread can reach the running load.
    playlistFile = new Playlist.PlaylistFile();

    if (playlistFile != null) {
      try {

        // The time is taken before loading, so the load's own duration does not count toward the
        // age.
        long time = System.currentTimeMillis();

        // LOAD
        playlistFile.load(this, filename);

        // use the playlist only if reading was neither cancelled nor failed
        if (playlistFile != null
            && !playlistFile.isCancelled()
            && !playlistFile.hasFailed()) {

          if (playlistFile != null) {

            // check if data is current enough to use
            long age = time - playlistFile.timestamp;
            // A maxAgeMillis of 0 or less disables the age check. A negative age means a timestamp
            // in the future and counts as stale. For example, with a timestamp 90,000,000 ms ago
            // and the one-day default, the data is stale.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
              // data is stale
              saveStatus(PlaylistStatus.STALE);
            } else {
              playlist = playlistFile.toPlaylist(this);
              saveStatus(PlaylistStatus.FRESH);
            }

          }
        } else if (playlistFile.hasFailed()) {
          saveStatus(PlaylistStatus.ERROR_LOADING);
        }

      } catch (FileNotFoundException e) {
        // leave playlist output null
        saveStatus(PlaylistStatus.NOT_FOUND);

      } catch (IOException e) {
        // FileNotFoundException is a subclass of IOException, so its catch must come first. Any
        // other read error lands here.
        e.printStackTrace();
        // leave playlist output null
        saveStatus(PlaylistStatus.ERROR_LOADING);
      }

    }
    return playlist;
  }

  /* Saves the playlist to the given file and broadcasts the outcome. */
  private void savePlaylist(Playlist playlist, String filename) {

    // An invalid playlist or filename skips straight to the ERROR_SAVING path below.
    if (playlist != null && filename != null && !"".equals(filename)) {

      // Setting SAVING here also keeps onDestroy from cancelling this file work.
      saveStatus(PlaylistStatus.SAVING);

      playlistFile = new Playlist.PlaylistFile(playlist);

      if (playlistFile != null) {

        try {

          // SAVE
          playlistFile.save(this, filename);

          // update status
          saveStatus(PlaylistStatus.SAVED);

          // publish saved successfully

          Intent i = new Intent();
          i.setAction(BROADCAST_PLAYLIST_SAVED);
          i.addCategory(Intent.CATEGORY_DEFAULT);
          i.putExtra(EXTRA_FILENAME, filename);
          this.sendBroadcast(i);

          // Returning skips the error broadcast below.
          return;

        } catch (IOException e) {
          e.printStackTrace();
        }
      }

    }

    // publish saving not started or not saved because error
    saveStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /* Sets the status of the instance and stores it in the shared preferences. */
  private void saveStatus(PlaylistStatus value) {
    status = value;
    SharedPreferences prefs = getSharedPreferences(
        "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243781.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEd = prefs.edit();
      if (prefsEd != null) {
        prefsEd.putString("STATUS", value.name());
        // commit writes synchronously on the worker thread, so a following readStatus sees the new
        // value.
        prefsEd.commit();
      }
    }
  }

  /* Broadcasts the current status along with the related filename and playlist id, if given. */
  private void broadcastError(String filename, String playlistId) {
    Intent i = new Intent();
    i.setAction(BROADCAST_ERROR);
    i.addCategory(Intent.CATEGORY_DEFAULT);
    // This sends the status most recently set. Callers call saveStatus first, so it names the
    // error just recorded.
    i.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      i.putExtra(Audio243781_PlaylistManager.EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      i.putExtra(Audio243781_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
    }
    this.sendBroadcast(i);
  }
}
