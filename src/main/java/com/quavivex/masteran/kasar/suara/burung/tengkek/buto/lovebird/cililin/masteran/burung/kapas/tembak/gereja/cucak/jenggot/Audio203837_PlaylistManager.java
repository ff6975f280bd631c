/*
 * Background service that loads, expands and saves playlists one intent at a time, keeping the
 * latest loaded or expanded playlist in a static field other components read and replace. Each
 * request moves a status from LOADING, EXPANDING or SAVING to a result state, and setStatus
 * persists every change in private preferences so static helpers such as isLoading can read it
 * without a service instance. Outcomes go out as broadcasts in the DEFAULT category carrying the
 * file name, playlist id or status. A CANCEL intent is acted on in onStartCommand: it sets a flag,
 * cancels the running file or expander and stops the service.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio203837_PlaylistManager extends IntentService {

   /**
    * Shared by all instances and the static helpers; it changes only after an uncancelled
    * successful load or expand, or through setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   /**
    * These are volatile because onStartCommand writes them on the main thread while onHandleIntent
    * reads them on the IntentService worker thread. Once set, cancelled stays true for the life of
    * this instance.
    */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistFile playlistFile;
   /**
    * In-memory copy of the status; broadcastError and the not-loaded broadcast read this copy,
    * while the static helpers read the persisted one.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio203837_PlaylistManager() {
      super("Audio203837_PlaylistManager");
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Returns null when the file is cancelled, failed, stale, missing or unreadable. Cancel leaves
    * the status unchanged; the other cases set STALE, NOT_FOUND or ERROR_LOADING.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist none = null;
      this.playlistFile = new Playlist.PlaylistFile();
      Playlist loaded;
      if(this.playlistFile != null) {
         notLoaded: {
            try {
               // The time is taken before loading, so the file's age is measured from when the
               // load started.
               long millis = System.currentTimeMillis();
               this.playlistFile.load(this, fileName);
               if(this.playlistFile.hasFailed()) {
                  this.setStatus(PlaylistStatus.ERROR_LOADING);
               }
               // A cancelled file returns null with status still LOADING; onHandleIntent then sees
               // isCancelled and reports CANCELLED_LOADING.
               if(this.playlistFile.isCancelled() || this.playlistFile.hasFailed()) {
                  break notLoaded;
               }

               // millis becomes the file's age. Example: with maxAgeMillis 86400000 and a
               // timestamp 90000000 ms in the past, the age 90000000 exceeds the limit and the
               // file is STALE. A maxAgeMillis of 0 or less disables the check.
               millis -= this.playlistFile.timestamp;
               // A stored playlist older than maxAgeMillis, or dated in the future, is stale
               if(maxAgeMillis > 0L && (millis < 0L || millis > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
                  break notLoaded;
               }

               // The conversion is inside the try, so an IOException from it is also reported as
               // ERROR_LOADING.
               loaded = this.playlistFile.toPlaylist(this);
            } catch (FileNotFoundException e) {
               // This catch must precede the IOException one because FileNotFoundException is its
               // subclass; a missing file is reported as NOT_FOUND, not ERROR_LOADING.
               this.setStatus(PlaylistStatus.NOT_FOUND);
               return none;
            } catch (IOException e) {
               e.printStackTrace();
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               return none;
            }

            // FRESH is reached only when loading, the age check and the conversion all succeed.
            this.setStatus(PlaylistStatus.FRESH);
            return loaded;
         }

         loaded = none;
         return loaded;
      }

      return none;
   }

   /**
    * Reads the same preferences file and key that setStatus writes, returning UNKNOWN when no
    * status has been stored yet. valueOf throws IllegalArgumentException if the stored string
    * names no PlaylistStatus constant.
    */
   static PlaylistStatus readStatus(ContextWrapper wrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager", MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   /**
    * Replaces the playlist that EXPAND expands and SAVE writes.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   private void savePlaylist(Playlist playlist, String fileName) {
      // A null playlist or a null or empty name fails before any file is touched, with an ERROR
      // broadcast carrying ERROR_SAVING.
      if(playlist == null || fileName == null || "".equals(fileName)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(fileName, null);
         return;
      }

      // Set here as well because the EXPAND path calls this method without passing through the
      // SAVE branch.
      this.setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(playlist);
      if(this.playlistFile != null) {
         try {
            this.playlistFile.save(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            // SAVED is persisted before the broadcast, so a receiver that calls readStatus sees
            // the final state.
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory("android.intent.category.DEFAULT");
            savedIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME", fileName);
            this.sendBroadcast(savedIntent);
         } catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
         }

      }
   }

   // The status is also persisted so that other components can query it
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences preferences = this.getSharedPreferences("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager", MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            // commit writes synchronously, so the new status is readable through readStatus before
            // any broadcast sent afterwards.
            editor.commit();
         }
      }

   }

   /**
    * The ERROR broadcast carries the in-memory status, so callers must call setStatus first for
    * the cause to be right. The file name and playlist id are added only when non-null.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent errorIntent = new Intent();
      errorIntent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager.broadcast.ERROR");
      errorIntent.addCategory("android.intent.category.DEFAULT");
      errorIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         errorIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         errorIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.sendBroadcast(errorIntent);
   }

   static boolean isExpanding(ContextWrapper wrapper) {
      boolean result;
      if(readStatus(wrapper) == PlaylistStatus.EXPANDING) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * True for LOADING and also for EXPANDING.
    */
   static boolean isLoading(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      boolean result;
      if(current != PlaylistStatus.LOADING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   /**
    * True for SAVING and also for EXPANDING; SAVED and ERROR_SAVING count as not saving.
    */
   static boolean isSaving(ContextWrapper wrapper) {
      PlaylistStatus current = readStatus(wrapper);
      boolean result;
      if(current != PlaylistStatus.SAVING && current != PlaylistStatus.EXPANDING) {
         result = false;
      } else {
         result = true;
      }

      return result;
   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // A file still running or pending is marked for cancel, except while status is SAVING, so
      // destruction does not flag a file that is being saved.
      if(this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending())) {
         this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
      }

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   /**
    * Runs on the worker thread for one queued intent at a time and dispatches on the action to
    * LOAD, EXPAND or SAVE; a null intent does nothing.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         String fileName;
         if("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            fileName = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME");
            // The default maximum age is 86400000 ms, which is 24 hours; a value of 0 or less
            // accepts a file of any age.
            long maxAgeMillis = intent.getLongExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            // LOADING is already persisted, so a missing name goes straight from LOADING to
            // ERROR_LOADING.
            if(fileName == null || "".equals(fileName)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            Playlist loaded = this.loadPlaylist(fileName, maxAgeMillis);
            // Cancellation wins over the result: if the service flag, the file or the expander
            // reports cancelled, the outcome is CANCELLED_LOADING even when a playlist was loaded.
            if(!this.cancelled && (this.playlistFile == null || !this.playlistFile.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
               if(loaded != null) {
                  if(loaded != null) {
                     Intent loadedIntent = new Intent();
                     loadedIntent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager.broadcast.PLAYLIST_LOADED");
                     loadedIntent.addCategory("android.intent.category.DEFAULT");
                     // The shared playlist is replaced only after an uncancelled successful load,
                     // and before the broadcast, so receivers can read it at once.
                     currentPlaylist = loaded;
                     loadedIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME", fileName);
                     this.sendBroadcast(loadedIntent);
                  }
               } else {
                  Intent notLoadedIntent = new Intent();
                  notLoadedIntent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                  // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                  notLoadedIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.STATUS", this.status.name());
                  notLoadedIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME", fileName);
                  this.sendBroadcast(notLoadedIntent);
               }
            } else {
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(fileName, null);
            }
         } else if("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the shared playlist, so a load or setCurrentPlaylist must come
            // first; otherwise ERROR_EXPANDING is broadcast with neither file name nor id.
            Playlist source = currentPlaylist;
            if(source == null) {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
               return;
            }

            String sourceId = source.id;
            // Each extra is a string-array resource id, and callers must supply all four; the
            // default 0 is not a valid resource id, and getStringArray throws
            // Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String saveFileName = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME");
            boolean saveAfterExpanding;
            // A null file name passes this empty check when the flag is set, and savePlaylist then
            // reports ERROR_SAVING.
            if(!"".equals(saveFileName) && intent.getBooleanExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
               saveAfterExpanding = true;
            } else {
               saveAfterExpanding = false;
            }

            Playlist expanded;
            // A CANCEL handled earlier in this instance stops expansion before any work, with the
            // source id in the error broadcast.
            if(this.cancelled) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, source.id);
               expanded = null;
               return;
            } else {
               Resources resources = this.getResources();
               expanded = null;
               if(resources != null) {
                  // The expander takes the source's id and name and copies its description,
                  // artwork, creator and link, so the expanded playlist keeps the source's
                  // metadata; the four arrays go to addTracks together.
                  this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                  expanded = null;
                  if(this.expander != null) {
                     String[] files = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(trackTypesResId);
                     this.expander.description = source.description;
                     this.expander.artwork = source.artwork;
                     this.expander.creator = source.creator;
                     this.expander.link = source.link;
                     expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                  }
               }
            }

            // Checked before the result, so a cancelled expander gives CANCELLED_EXPANDING even if
            // build returned a playlist.
            if(this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               this.broadcastError(null, sourceId);
            } else if(expanded != null) {
               this.setStatus(PlaylistStatus.EXPANDED);
               if(expanded != null) {
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory("android.intent.category.DEFAULT");
                  // The shared playlist is replaced before the broadcast, so receivers calling
                  // getCurrentPlaylist see the expanded one.
                  currentPlaylist = expanded;
                  expandedIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                  this.sendBroadcast(expandedIntent);
               }

               // Saving runs after the PLAYLIST_EXPANDED broadcast and moves the status on from
               // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
               if(saveAfterExpanding) {
                  this.savePlaylist(expanded, saveFileName);
               }
            } else {
               // Reached when resources were null or build returned null.
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, sourceId);
            }
         } else if("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whichever playlist is shared when this runs; a null one ends as ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME"));
         } else if("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * Runs on the main thread as each intent arrives, before super queues it, so CANCEL acts at
    * once instead of waiting behind the current job.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null && "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         // The flag is never cleared, so LOAD and EXPAND intents later handled by this instance
         // also end as cancelled; SAVE does not check it.
         this.cancelled = true;
         if(this.playlistFile != null) {
            this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // stopSelf asks the system to stop the service, and onDestroy then cancels any file or
         // expander still running.
         this.stopSelf();
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
