/*
 * Runs one audio screen: it lists a playlist of tracks in a RecyclerView, drives playback through
 * a bound AudioService, and tracks per-track download state through a bound AudioCacheService.
 * onStart binds both services and registers three broadcast receivers, and onStop reverses each of
 * those steps, so the bind/unbind and register/unregister pairs must stay balanced. The playlist
 * is either built straight from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio203836_PlaylistManager, whose broadcasts swap in the new playlist and push it into the
 * audio service. Shuffle and repeat choices live in shared preferences and are copied onto the
 * playlist and the service. Context menu group ids route to setting sounds (behind a two-step
 * permission flow), sharing, the track info dialogs and cache actions.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself in three roles: click listener for the control buttons wired in onCreate, track
 * click listener, and context menu listener. refreshPlaylistAdapter passes this three times when
 * it creates the PlaylistAdapter.
 */
public class Audio203836 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
                   PlaylistAdapter.ContextMenuListener {
    /******************************************************************************
     ****************************************************************************** Class variables
     ******************************************************************************/

    private static boolean sLoadOnResume = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();


    /******************************************************************************
     ****************************************************************************** Instance variables
     ******************************************************************************/

    // UI elements - toolbar and status bar
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitleText. It survives recreation under "StatusText", and the
     * Stopped and now-playing handlers compare it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;

    // Services
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection on connect and cleared on disconnect or in onStop; it stops
     * onStart from binding the cache service twice and tells onStop whether an unbind is owed.
     */
    private boolean cacheBound;
    /**
     * Null until cacheServiceConnection connects. The download and delete paths fall back to
     * starting AudioCacheService with an intent while this is null, and the cancel and
     * reset-progress paths skip the cache step instead.
     */
    private AudioCacheService audioCacheService;

    // Broadcast receivers
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Like audioServiceReceiver, non-null exactly between registration in onStart and
     * unregistration in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The running reconcile pass, if any; onStop cancels it and drops the reference so a stopped
     * screen does not keep reconciling.
     */
    private CacheSyncTask cacheSyncTask;

    // Track Info dialog support
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState reads it
     * from the live view, onCreate restores it, showTrackInfo resets it to 0 for new info, and
     * onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;

    /**
     * trackInfoTitle through trackInfoDescription hold the text of the track info dialog.
     * applyTrackInfo fills them, onSaveInstanceState and onCreate carry them across recreation,
     * and onPrepareDialog hides a section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info lookup is pending. It is set before showDialog(3) so onPrepareDialog knows
     * what to fetch, and cleared when the lookup ends or is cancelled. A non-null value at save
     * time is stored in the bundle so onCreate knows a lookup was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task. It is cancelled with interruption when the progress dialog is
     * cancelled and in onDestroy, and nulled when results arrive in showTrackInfo.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Compared with an item's URI in isNewStatusHtml, so a live source whose URI equals this value
     * shows its info without fetching a status page. It is saved and restored with the instance
     * state.
     */
    volatile String lastStatusHtml;
    /**
     * Decides how onCreate gets the playlist: through the manager service when true, or built
     * directly from resource arrays when false. It also gates the reload in onRestart and the save
     * in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. The first of onServiceConnected and
     * refreshPlaylistAdapter to see both a playlist and a bound service runs the auto-play check,
     * then clears the flag so the check runs once.
     */
    private boolean needsInitialRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared in onPause.
     */
    private boolean retainingInstance;

    // Listening label fallback id
    int listeningFallbackId = -1;

    // Pending permission request (for after re-showing permission request rationale)
    private int pendingPermissionType = -1;
    /**
     * pendingPermissionType is 1 for ringtone, 2 for notification sound, 3 for alarm (the context
     * menu group ids), and pendingPermissionId is the playlist index. -1 in both means nothing is
     * pending. The type also serves as the permission request code, so onRequestPermissionsResult
     * can route by it.
     */
    private int pendingPermissionId = -1;

    // Convenience variables for music controls
    private PlayerType playerType = PlayerType.STREAM;

    // Recycler view
    protected RecyclerView recyclerView;
    /**
     * Kept so refreshPlaylistAdapter can scroll to the saved position and savePlaybackState can
     * read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Action bar items
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress that arrived before the refresh menu item
     * existed; onCreateOptionsMenu acts on it once the item is found.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh item stays in the options menu. It is set when the playlist is
     * expandable and survives recreation under "NeedRefreshAction".
     */
    private boolean needRefreshAction;

    // Miscellaneous
    private Toast toast = null;
    /**
     * Initial tint value; onCreate calls applyToolbarColors, which replaces it from the toolbar
     * theme, and onToolbarSwatchReady replaces it again when swatch colors arrive.
     */
    private int activeColor = -536870913;
    /**
     * Tint for shuffle and repeat when off. applyToolbarColors first sets it equal to activeColor,
     * then derives it from the toolbar theme when that theme attribute resolves.
     */
    private int inactiveColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind to the audio service is requested and cleared only in onStop. Together with
     * serviceBound it stops onStart from issuing a second bind while the first connection is still
     * pending.
     */
    private boolean serviceStarting = false;
    /**
     * ringtoneAllowed through shareAllowed gate both adding the matching context menu entry in
     * onCreateContextMenu and acting on its selection in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareButtonVisible = true;
    /**
     * True while the track info dialog (id 2) is meant to be open. Its OK button and cancel clear
     * it, and onSaveInstanceState stores it so onCreate can tell the dialog was showing.
     */
    boolean showingTrackInfo;

    /**
     * Bound to the thread that constructs the activity, the main thread, so runnables posted from
     * lookup callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read in onCreate; it stays -1 when no display is returned.
     */
    private int lastRotation = -1;

    // Playlist variables
    private Playlist playlist;

    // Cache service variables
    private AudioCacheStore cacheServiceStatus;


    /********************************
     ******************************** Subclass definitions
     ********************************/

    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        /**
         * The activity the task reads and writes. It must be assigned before execute, because
         * doInBackground dereferences it on its first line.
         */
        Audio203836 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Stays false when either the playlist or the cache service is missing, so
            // onPostExecute leaves the list alone in that case.
            boolean madeChanges = false;

            // Both are activity fields read from this background thread without locking; a null in
            // either skips all reconciliation.
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Read once per pass, so every track in this run is judged against the same two
                // settings.
                boolean syncToExternal = NetworkUtils.isExternalSyncAllowed();
                boolean syncToMobile = NetworkUtils.isAutoDownloadAllowed();
                // With the service bound, play states can be compared against the player; without
                // it, only the downloaded flags are reconciled (the else branch below).
                if (owner.audioService != null) {
                    // Audio service available - get current track
                    boolean playlistsMatch = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist, so no
                    // track in this list counts as current.
                    AudioItem currentTrack = playlistsMatch ?
                                             owner.audioService.getCurrentItem() : AudioItem.empty();
                    // The track count is read once before the loop starts.
                    madeChanges = false;
                    int totalTracks = owner.playlist.size();

                    // isCancelled is checked before each track, so the cancel from onStop stops
                    // the pass at the next track rather than finishing the list.
                    for (int i = 0; i < totalTracks; i++) {
                        // Loop through items
                        if (!isCancelled()) {
                            AudioItem track = owner.playlist.getItem(i);

                            if (track != null) {
                                // Get track URI and status
                                String trackUri = track.uri;
                                // When the playlists differ, currentTrack is AudioItem.empty(), so
                                // the later service-state update is skipped anyway because it also
                                // requires playlistsMatch.
                                boolean trackIsCurrent = track.matches(currentTrack);

                                // Get cached status from cache service
                                if (owner.audioCacheService.contains(trackUri)) {
                                    // Track is in the cache
                                    CacheItem cacheItem = owner.audioCacheService.getItem(trackUri);

                                    // Reconcile downloaded status
                                    if (cacheItem.downloaded) {
                                        // Marked as downloaded
                                        if (syncToExternal && owner.isCachedFileExisting(trackUri)) {
                                            // Downloaded file exists, sync is allowed
                                        }
                                        else {
                                            // No download allowed
                                            owner.audioCacheService.setDownloaded(trackUri, false);
                                            // A downloaded flag is cleared either because external
                                            // sync is off or because the cached file is gone; both
                                            // count as a change for the list refresh.
                                            madeChanges = true;
                                        }
                                    }

                                    // Reconcile other status
                                    CacheItem.CacheState state = cacheItem.state;

                                    // Example: auto-download allowed and the entry is QUEUED for a
                                    // cacheable, non-live track, so download(uri, false, false)
                                    // starts it. This path does not set madeChanges, so it alone
                                    // does not refresh the list.
                                    if (syncToMobile && state == CacheItem.CacheState.QUEUED) {
                                        // Queued track may be downloaded now
                                        if (track.isCacheable() && !track.source.isLive()) {
                                            // Track is cacheable and not live - start it
                                            owner.audioCacheService
                                                    .download(track.uri, false, false);
                                        }
                                    }
                                    else if (state == CacheItem.CacheState.PLAYING ||
                                             state == CacheItem.CacheState.STREAMING) {
                                        // State is playing or streaming
                                        if (!playlistsMatch || !trackIsCurrent) {
                                            // Not current track in current playlist - set to
                                            // stopped
                                            owner.audioCacheService
                                                    .setStatus(trackUri,
                                                               CacheItem.CacheState.STOPPED);
                                            // Only the service's current track may stay PLAYING or
                                            // STREAMING; any other track left in those states is
                                            // demoted to STOPPED here.
                                            madeChanges = true;
                                        }
                                    }
                                }

                                // Update state per audio service
                                if (playlistsMatch && trackIsCurrent) {
                                    // Per audio service, is working on an item in the playlist
                                    if (owner.audioService.isPlaying()) {
                                        // Playing or streaming
                                        if (owner.audioService.isStreaming()) {
                                            // Streaming
                                            owner.audioCacheService
                                                    .setStatus(trackUri,
                                                               CacheItem.CacheState.STREAMING);
                                            // isPlaying is tested before isPaused. A current track
                                            // that is neither playing nor paused keeps whatever
                                            // cache status it already had.
                                            madeChanges = true;
                                        }
                                        else {
                                            // Playing and cached
                                            owner.audioCacheService
                                                    .setStatus(trackUri,
                                                               CacheItem.CacheState.PLAYING);
                                            madeChanges = true;
                                        }
                                    }
                                    else if (owner.audioService.isPaused()) {
                                        // Is paused
                                        owner.audioCacheService.setStatus(trackUri,
                                                                          CacheItem.CacheState
                                                                                   .PAUSED);
                                        // A paused current track is marked PAUSED, which also
                                        // overrides a QUEUED or STOPPED entry for that track.
                                        madeChanges = true;
                                    }
                                }
                            }
                        }
                        else {
                            // Task cancelled - stop early
                            break;
                        }
                    }
                }
                else {
                    // No audio service - just reconcile downloaded status
                    madeChanges = false;
                    // No service bound: there is no player to compare against, so play states are
                    // left untouched and only the downloaded flags are checked.
                    int totalTracks = owner.playlist.size();

                    for (int i = 0; i < totalTracks; i++) {
                        // Loop through items
                        if (!isCancelled()) {
                            // Get track and URI
                            AudioItem track = owner.playlist.getItem(i);

                            if (track != null) {
                                // Get track URI and cache status
                                String trackUri = track.uri;

                                // Tracks with no cache entry are skipped entirely; nothing is
                                // added to the cache by this pass.
                                if (owner.audioCacheService.contains(trackUri)) {
                                    // Track is in the cache
                                    CacheItem cacheItem = owner.audioCacheService.getItem(trackUri);

                                    // Reconcile downloaded status
                                    if (cacheItem.downloaded) {
                                        // Marked as downloaded
                                        if (syncToExternal && owner.isCachedFileExisting(trackUri)) {
                                            // Downloaded file exists, sync is allowed
                                        }
                                        else {
                                            // No download allowed
                                            owner.audioCacheService.setDownloaded(trackUri, false);
                                            // Same rule as the bound branch: the flag stays true
                                            // only when external sync is allowed and the file
                                            // exists.
                                            madeChanges = true;
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            // Task cancelled - stop early
                            break;
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                // No cache service
                AudioCacheService service = owner.audioCacheService;
            }

            // Return
            return new Boolean(madeChanges);
        }

        /**
         * Nothing to undo on cancel, because each change was already written to the cache service
         * as it was made.
         */
        @Override
        protected final void onCancelled() {
            // Do nothing on cancel
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean on every path, so this cast and the unboxing below
            // receive a non-null value.
            Boolean madeChanges = (Boolean) result;

            // Cancellation is checked again because onStop may cancel after doInBackground has
            // finished. The adapter is redrawn only when statuses actually changed.
            if (!isCancelled() && madeChanges && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /******************************************************************************
     ****************************************************************************** Activity overrides
     ******************************************************************************/

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title reported for analytics; the string resource is the same one onCreate puts in the
        // toolbar.
        return getString(R.string.Audio203836_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Activity type reported for analytics.
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // false: this screen does not ask the base class to handle a custom window color.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent screens, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        // This is a list screen, not a detail screen.
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        // The toolbar is enabled; onCreate sets its title and applyToolbarColors tints the
        // controls to match it.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsThenSet when it opens the write
        // settings page, so this runs when the user returns from that page.
        if (requestCode == 50) {
            // Write settings permission request
            if (canWriteSettings()) {
                // Permission granted - retry set ringtone if relevant
                if (pendingPermissionType != -1 && pendingPermissionId != -1) {
                    // Write settings now allowed and a request still pending: continue with the
                    // storage permission step for the same sound type and track index.
                    requestWriteStorageThenSet(pendingPermissionType, pendingPermissionId);
                }
            }
            else {
                // Permission denied - nothing to do
                pendingPermissionType = -1;
                // The user came back without granting, so the pending request is dropped.
                pendingPermissionId = -1;
            }
        }
        // Every result, including code 50, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Adds nothing beyond the base behaviour.
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; only the control buttons wired up in onCreate register this
        // listener.
        if (view != null) {
            // Get id
            int id = view.getId();

            // Media controller
            if (id == R.id.play) {
                // Start or resume playing
                if (audioService != null) {
                    // Set playlist and position
                    audioService.setPlaylist(playlist);
                    // The service is handed this screen's playlist and told to start from position
                    // 0 before the play intent goes out.
                    audioService.startPosition = 0;

                    // Service to start
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this,
                                                    audioService.getClass());

                    // Play resumes at the playlist's current index; with no playlist it sends
                    // index 0 (and the service was just given a null playlist).
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    // The service reads the track index and player type from these extras.
                    startIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.TRACK_INDEX",
                                         trackIndex);
                    // Player type 0 is sent here, matching the value sent by the bind intent in
                    // onStart.
                    startIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.PLAYER_TYPE",
                                         0);

                    // Start service
                    startService(startIntent);

                    // Log event
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                // Pause
                if (audioService != null) {
                    // Service to start
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this,
                                                    audioService.getClass());

                    // Start service
                    startService(startIntent);
                }
            }
            else if (id == R.id.stop) {
                // Stop
                if (audioService != null) {
                    // Service to start
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this,
                                                    audioService.getClass());

                    // Start service
                    startService(startIntent);
                }
            }
            else if (id == R.id.prev) {
                // Previous
                if (isPlayingCurrentPlaylist()) {
                    // Playing this playlist in audio service
                    Intent startIntent = new Intent(audioService.getPreviousAction(), null, this,
                                                    audioService.getClass());

                    // Start service
                    startService(startIntent);
                }
                else if (playlist != null) {
                    // Not playing playlist in audio service
                    playlist.previous();
                    // The service is not playing this playlist, so prev only moves the playlist's
                    // own cursor and redraws the list to show the newly selected row; no playback
                    // starts.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    // No playlist
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                                                 Toast.LENGTH_LONG);
                    // Neither the service nor a local playlist is available to step through.
                    toast.show();
                }
            }
            else if (id == R.id.next) {
                // Next
                if (isPlayingCurrentPlaylist()) {
                    // Playing this playlist in audio service
                    Intent startIntent = new Intent(audioService.getNextAction(), null, this,
                                                    audioService.getClass());

                    // Start service
                    startService(startIntent);
                }
                else if (playlist != null) {
                    // Not playing playlist in audio service
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    // Same as prev: when the service is not on this playlist, next only advances
                    // the local cursor with a MANUAL reason and redraws.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    // No playlist
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                                                 Toast.LENGTH_LONG);
                    // No playlist to advance.
                    toast.show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode
                Playlist.PlaylistMode mode = getShuffleMode();

                // Any mode other than SEQUENTIAL counts as on, so a click from SHUFFLE or any
                // other value switches to SEQUENTIAL.
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    // Change to shuffle
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                }
                else {
                    // Change to sequential
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode
                Playlist.RepeatMode mode = getRepeatMode();

                // Each click moves one step around the cycle OFF → ONE_TRACK → ALL_TRACKS → OFF,
                // with a toast for the new mode.
                switch (mode) {
                    case OFF:
                        // Change to repeat track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                      getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // Change to repeat all
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                      getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // Turn off repeat
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                      getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get item id
        int position = item.getItemId();
        // Stays false only when the position is -1; that case falls through to the base class
        // below.
        boolean handled = false;

        if (position != -1) {
            // Groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 11 download and
            // play, 12 download, 13 cancel download, 14/15 play, 16 pause, 17 stop, 18 reset, 19
            // delete download.
            switch (item.getGroupId()) {
                case 1:
                    // Set as ringtone
                    if (ringtoneAllowed) {
                        // Before API 23, or when write settings is already granted,
                        // canWriteSettings is true and the flow goes straight to the storage
                        // permission step; otherwise the user is first sent to the system write
                        // settings page.
                        if (canWriteSettings()) {
                            // Ok to request permissions directly
                            requestWriteStorageThenSet(1, position);
                        }
                        else {
                            // Must show permission request rationale
                            requestWriteSettingsThenSet(1, position);
                        }
                    }
                    // A disallowed ringtone action is still reported as handled.
                    break;

                case 2:
                    // Set as notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            // Ok to request permissions directly
                            requestWriteStorageThenSet(2, position);
                        }
                        else {
                            // Must show permission request rationale
                            requestWriteSettingsThenSet(2, position);
                        }
                    }
                    // Same two-step permission flow as the ringtone case, with type 2.
                    break;

                case 3:
                    // Set as alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            // Ok to request permissions directly
                            requestWriteStorageThenSet(3, position);
                        }
                        else {
                            // Must show permission request rationale
                            requestWriteSettingsThenSet(3, position);
                        }
                    }
                    // Same two-step permission flow, with type 3.
                    break;

                case 4:
                    // Share track
                    if (shareAllowed) {
                        // Get audio item
                        Intent intent = null;

                        if (playlist != null) {
                            // Looks up the long-pressed row by its position, not the playlist's
                            // current track.
                            AudioItem trackItem = playlist.getItem(position);

                            if (trackItem != null) {
                                // Show item name
                                String shareText = "";

                                // Description
                                shareText = buildListeningLabel(trackItem);
                                // Falls back to a "listening to" text built from the randomly
                                // picked fallback label when the built label came back empty.
                                if (shareText.length() == 0) {
                                    shareText =
                                            getString(R.string.listening_to,
                                                      ListeningLabels.getLabel(this,
                                                                               listeningFallbackId));
                                }

                                // Share intent
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                // Plain-text ACTION_SEND lets the system show its chooser of apps
                                // that accept shared text.
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast toast = Toast
                                        .makeText(this, R.string.error_could_not_get_selected_item,
                                                  Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else {
                            Toast toast = Toast
                                    .makeText(this, R.string.error_no_playlist,
                                              Toast.LENGTH_LONG);
                            toast.show();
                        }

                        // Start activity
                        if (intent != null) {
                            // intent stays null when the playlist or the item is missing; the user
                            // has already seen an error toast in that case.
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // Get info for track
                    if (playlist != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog for that
                        // id reads pendingTrackItem to pick and start the right lookup.
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.source.isLive();

                            // Remember pending item
                            pendingTrackItem = trackItem;

                            // Show progress dialog
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download and play
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        // Only cacheable, non-live tracks can be downloaded; for anything else the
                        // action does nothing.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                            // When bound, the cache service is called directly, with a third
                            // argument of true here, compared with false for plain download.
                            if (audioCacheService != null) {
                                // Download directly in service
                                audioCacheService
                                        .download(trackItem.uri, false, true);
                            }
                            else {
                                // No service - start it to download
                                Intent intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);

                                // Extras
                                intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI",
                                                trackItem.uri);
                                // Unbound: the DOWNLOAD intent starts the cache service with the
                                // track URI and AUTOPLAY set to true, which is the only difference
                                // from group 12.
                                intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.AUTOPLAY",
                                                true);

                                // Start service
                                startService(intent);
                            }

                            // Log event
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        // Same eligibility rule as download and play.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                            if (audioCacheService != null) {
                                // Download directly in service
                                audioCacheService
                                        .download(trackItem.uri, false, false);
                            }
                            else {
                                // No service - start it to download
                                Intent intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);

                                // Extras
                                intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI",
                                                trackItem.uri);
                                // Plain download: AUTOPLAY is false.
                                intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.AUTOPLAY",
                                                false);

                                // Start service
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; there is no intent fallback, so with the
                // service unbound nothing happens.
                case 13:
                    // Cancel download
                    if (playlist != null && audioCacheService != null) {
                        // Get URI of item to download
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            // URI found - attempt to cancel download
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case 14:
                    // Play/resume track
                    playTrackAtIndex(position);

                    // Log event
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    // Restart track
                    playTrackAtIndex(position);

                    // Log event
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause acts only when the long-pressed row is the current track of the playlist
                // the service is holding; otherwise it is silently ignored.
                case 16:
                    // Pause track
                    if (audioService != null && playlist != null) {
                        // Get current item
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                            // Pause event
                            audioService.startPosition = 0;
                            // Auto-play is turned off before pausing, so the service is not told
                            // to continue on its own.
                            audioService.setAutoPlay(false);

                            // Service to start
                            Intent startIntent = new Intent(audioService.getPauseAction(), null, this,
                                                            audioService.getClass());

                            // Start service
                            startService(startIntent);
                        }
                    }
                    break;

                // Stop has the same current-track guard as pause.
                case 17:
                    // Stop track
                    if (audioService != null && playlist != null) {
                        // Get current item
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                            // Stop event
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            // Service to start
                            Intent startIntent = new Intent(audioService.getStopAction(), null, this,
                                                            audioService.getClass());

                            // Start service
                            startService(startIntent);
                        }
                    }
                    break;

                // Reset rewinds the player only for the current track of the service's playlist.
                // For any other row it just zeroes the cached progress, and with the cache service
                // unbound that branch does nothing.
                case 18:
                    // Reset track
                    if (audioService != null && playlist != null) {
                        // Get current item
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                            // Set track position to 0
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            // Seeks the live player to 0 in addition to zeroing the stored
                            // progress below, so the display and the player agree.
                            audioService.seekTo(0);

                            // Reset cached progress
                            if (audioCacheService != null) {
                                // The cache keys progress by the track's URI, obtained here from
                                // the playlist index.
                                String trackId = playlist.getUri(position);
                                audioCacheService.setProgress(trackId, 0);
                            }
                            // Refresh display
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else if (audioCacheService != null) {
                            // Not current track - reset cached progress
                            String trackId = playlist.getUri(position);
                            audioCacheService.setProgress(trackId, 0);

                            // Refresh display
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deleting a download works with or without a bound cache service; when unbound,
                // the DELETE intent starts it.
                case 19:
                    // Delete downloaded track
                    if (playlist != null) {
                        // Get URI of item to delete
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                // Delete file in service
                                audioCacheService.deleteDownload(trackItem.uri);
                            }
                            else {
                                // No service - start it to delete the file
                                Intent intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.DELETE",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);

                                // Extras
                                intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI",
                                                trackItem.uri);

                                // Start
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the base class's answer directly and skip the handled
                    // flag below.
                    return super.onContextItemSelected(item);
            }

            // Every known group counts as handled, even when its action did nothing because of a
            // missing playlist, service or permission flag.
            handled = true;
        }

        if (!handled) {
            // Only reached for position -1.
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set up the app settings and prepare helper functions
        super.onCreate(savedInstanceState);

        // Uses the same string resource that is reported for analytics.
        setToolbarTitle(R.string.Audio203836_activity_title);

        // Media controller layout
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is present only the first time; after inflate it is replaced by the
        // music_controls layout.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's own root id in place, and onToolbarSwatchReady
            // looks the controls up by R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            // If inflation produced nothing, the stub is hidden so it takes no space.
            if (inflated == null) {
                // Nothing inflated - hide the empty view stub
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set up click listeners
        if (playButton == null) {
            // The play and pause buttons are cached in fields because updatePlayPauseButtons
            // toggles their visibility later; the other buttons are only wired here.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // prev, next, shuffle and repeat each route to onClick by view id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Connect to RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Performance improvement
        recyclerView.setHasFixedSize(true);

        // Layout Manager
        layoutManager = new LinearLayoutManager(this);
        // A vertical LinearLayoutManager, kept in a field so the scroll position can be saved and
        // restored.
        recyclerView.setLayoutManager(layoutManager);

        // Set up listening label fallback id
        if (listeningFallbackId == -1) {
            // Picked once per instance; the -1 check keeps an already chosen label.
            listeningFallbackId = ListeningLabels.pickLabelId(this);
        }

        // Restore activity (if applicable)
        boolean isGettingCachedInfo = false;
        // isCreatingTrackInfoDialog, isGettingCachedInfo and scrollY describe what the saved state
        // says the info dialog was doing.
        boolean isCreatingTrackInfoDialog = false;
        int scrollY = 0;
        AudioItem savedTrackItem;

        // A non-null bundle means the activity is being recreated, for example after rotation.
        if (savedInstanceState != null) {
            // Restore saved state
            isCreatingTrackInfoDialog = showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");

            // Restores the status-page URI used by isNewStatusHtml.
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");

            // Metadata task
            savedTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means an info lookup was in progress, so both flags are set and
            // pendingTrackItem is restored.
            if (savedTrackItem != null) {
                // Task in progress
                isCreatingTrackInfoDialog = isGettingCachedInfo = true;
                // Restored so a re-prepared progress dialog (id 3) can start the lookup again.
                pendingTrackItem = savedTrackItem;
            }

            // Track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The scroll offset defaults to 0 when the dialog was not showing at save time.
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackInfoScrollY = scrollY;

            // Status text
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back into the title view right away, instead of waiting
            // for the next broadcast.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            // Progress indicator in action bar
            refreshPending =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // refreshPending and needRefreshAction are restored before the options menu is built,
            // so it can show progress straight away.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            // Playlist expandable
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Initial playlist actions
        needsInitialRefresh = savedInstanceState == null;
        // If the manager service is already loading, its broadcast will deliver the playlist, so
        // no new load or build starts here.
        if (!Audio203836_PlaylistManager.isLoading(this)) {
            // Not currently loading
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio203836_track_types,
                                                       R.array.Audio203836_track_files);
            // Example: a fresh launch passes 86400000 ms (24 hours) as the maximum age of the
            // stored playlist file; when restoring an info lookup it passes 0 instead.
            if (playlistExpandable) {
                // Expandable - load the stored playlist
                needRefreshAction = true;
                // The result comes back through PlaylistManagerReceiver as PLAYLIST_LOADED or
                // PLAYLIST_NOT_LOADED.
                loadPlaylistService(
                        !isCreatingTrackInfoDialog && !isGettingCachedInfo ? 86400000L : 0L);
            }
            else {
                // Not expandable - just build it now
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist sets the same path, so both ways of building this playlist agree
                // on it.
                builder.path = "Audio203836/playlist_679366_672437_203836";
                Playlist.PlaylistBuilder resourceBuilder =
                        builder.fromResources(this, R.array.Audio203836_track_files,
                                              R.array.Audio203836_track_titles,
                                              R.array.Audio203836_track_descriptions,
                                              R.array.Audio203836_track_types);
                // Builds synchronously from the four parallel resource arrays (files, titles,
                // descriptions and types).
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // Shuffle and repeat come from the saved preferences, so a rebuilt playlist keeps
                // the user's choices.
                playlist = resourceBuilder.build();

                // Update the adapter
                refreshPlaylistAdapter();
            }
        }
        else {
            // Loading already in progress - show progress
            if (savedInstanceState == null) {
                // Only on a fresh start; after recreation these values were already restored from
                // the bundle.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio203836_track_types,
                                                           R.array.Audio203836_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If the manager is expanding right now, refresh progress is shown, or remembered
            // until the menu item exists.
            if (Audio203836_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember device orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded only when a display is returned; otherwise it stays -1.
            lastRotation = display.getRotation();
        }

        // Colors
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Create the requested dialog
        Dialog dialog;

        switch (id) {
            case 2:
                // Track info dialog
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field because onPrepareDialog fills its children
                // and onSaveInstanceState reads its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this).setTitle(null).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both OK and cancel clear showingTrackInfo, so a later save does
                                // not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                // Track info progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel the track info task
                                if (trackInfoTask != null) {
                                    // Cancelling interrupts the task and clears both lookup
                                    // fields. removeDialog(3) stops the activity managing this
                                    // dialog, so it is not restored after recreation.
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the options menu
        MenuInflater inflater = getMenuInflater();
        // The menu is inflated fresh here, then items are removed or adjusted according to the
        // flags below.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set up share button
        if (shareButtonVisible) {
            // Pins the share item to the toolbar with the share icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // With sharing hidden, the item is removed from the menu.
            menu.removeItem(R.id.share);
        }

        // Set up refresh button
        if (needRefreshAction) {
            // The reference lets showRefreshAction and hideRefreshAction expand or collapse the
            // item's action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Applies a progress request that arrived before this menu existed.
            if (refreshPending) {
                showRefreshAction();
            }
        }
        else {
            // Without the refresh action, the reference is cleared so show and hide only record
            // refreshPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes false as the last argument to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // Kill any task
        super.onDestroy();

        // The lookup is cancelled with interruption so it does not call back into a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        // Clears the lookup item, since no dialog will consume it.
        pendingTrackItem = null;

        if (blinkTimer != null) {
            // Stops the timer so it stops toggling the current time view.
            blinkTimer.stop();
        }

        // Release audio service
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true; cases that should also reach the base class set it to false.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                // On
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                // Shuffle choices return false here, so the base class also sees the item through
                // the final expression.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                // Off
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // Off
                if (playlist != null) {
                    // Repeat choices apply only with a playlist; without one the item falls
                    // through to the base class.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                // One track repeat
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                // All tracks repeat
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            // Shows the no_current_track toast in every case and reports the item as handled.
            case R.id.goto_current_track:
                // Go to current track
                Toast toast = Toast.makeText(this, R.string.no_current_track,
                                             Toast.LENGTH_LONG);
                toast.show();
                break;

            case R.id.share:
                // Share
                String shareText = "";

                // Share text comes first from the service's now-playing track, then from the
                // playlist's current item, and last from the fallback label.
                if (audioService != null && audioService.hasTrack()) {
                    // Show track name
                    String trackName = audioService.getNowPlayingText();
                    // Empty now-playing text, or text equal to the no_track string, gives no track
                    // name.
                    if (trackName != null && trackName.length() > 0 &&
                        !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }

                    // Append URI if it should be shared
                    AudioItem currentItem = audioService.getCurrentItem();

                    // Example: track name "Song A" and a shareable URI U give listening_to("Song
                    // A") followed by a space and U. With no name the text is U alone.
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Description
                    shareText = buildListeningLabel(playlist.getCurrentItem());
                }

                // Fallback text if track info is empty
                if (shareText.length() == 0) {
                    // Used when neither the service nor the playlist produced any text.
                    shareText =
                            getString(R.string.listening_to, ListeningLabels.getLabel(this,
                                                                                      listeningFallbackId));
                }

                // Create share intent
                final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                // Plain-text ACTION_SEND lets the system offer its chooser.
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                // Start activity
                startActivity(intent);
                break;

            // The stop item sends the service its stop action; with no bound service it does
            // nothing.
            case R.id.stop:
                // Stop
                if (audioService != null) {
                    // Create intent and start service
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this,
                                                    audioService.getClass());
                    startService(startIntent);
                }
                break;

            // The list position and player state are saved before the manager rebuilds the
            // playlist.
            case R.id.refresh:
                // Refresh
                savePlaybackState();
                expandPlaylist();

                // Log event
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                handled = false;
                break;
        }

        // Return
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // The list position, player state and current track index are saved every time the
        // activity leaves the foreground.
        super.onPause();

        // Save playback state
        savePlaybackState();
        // Cleared here; onRetainCustomNonConfigurationInstance sets it again when a configuration
        // change follows.
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills dialog 2 from the trackInfo fields. For dialog 3, it starts the lookup that suits
        // pendingTrackItem.
        super.onPrepareDialog(id, dialog);

        // Prepare requested dialog
        if (id == 2) {
            // Track info dialog
            if (showingTrackInfo && trackInfoView != null) {
                // Set up UI based on track info
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                // The title section is never hidden; a missing title shows track_has_no_title
                // instead.
                if (titleText != null) {
                    // Title is always visible
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section is a heading, a divider line and a text view. All three
                // are shown when the value is non-empty and all three are hidden otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Album section, with the same show/hide rule as the artist section.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Year section, with the same rule.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Listener status section; applyTrackInfo fills it for live sources and sets it to
                // "" otherwise.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Description section, which holds the item's own description from the playlist.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll to current position
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is restored only when a description is shown, because the
                        // ScrollView holds the description.
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog is laid out; before
                            // layout the ScrollView has no content height to scroll through.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Track info in progress
            AudioItem item = pendingTrackItem;

            // A null item means there is nothing to look up; the error runnable is posted instead.
            if (item != null) {
                // Live sources get a status page fetch; other tracks get their file metadata read.
                if (item.source.isLive()) {
                    // Fetch the status page if it isn't the last one seen
                    if (isNewStatusHtml(item.uri)) {
                        // Kept pending until showTrackInfo clears it.
                        pendingTrackItem = item;

                        // Load status page
                        AudioSourceCallback callback =
                                new AudioSourceCallback(this, item);
                        Fetcher fetcher = new Fetcher(callback);
                        trackInfoTask = fetcher;
                        // The Fetcher reports through AudioSourceCallback, keyed to this item.
                        fetcher.execute(new String[]{item.uri});
                    }
                    else {
                        // Show info without status data
                        showTrackInfo(item, TrackResult.empty());
                    }
                }
                else {
                    // Standard track - get metadata
                    pendingTrackItem = item;

                    // Asset and remote tracks share the same callback.
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);

                    // Example: playlist folder "sounds" and item URI "a.mp3" open the asset
                    // "sounds/a.mp3". A null or empty folder leaves the URI as it is.
                    if (item.isAsset()) {
                        // Asset file
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        }
                        catch (IOException e) {
                            // Error - report it on the main thread
                            e.printStackTrace();
                            // On failure the lookup state is cleared and PrepareTrackRunnable is
                            // posted to the main thread.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new PrepareTrackRunnable(this, item));
                            }
                        }
                    }
                    else {
                        // Remote file
                        StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                        // Remote tracks are read from their URI by a stream task.
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Error - report it on the main thread
                if (handler != null) {
                    // Posted so the error is reported on the main thread.
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle and repeat settings
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null) {
                Playlist.PlaylistMode mode = getShuffleMode();
                // Shuffle counts as off only for SEQUENTIAL; any other mode checks the "on" entry.
                int index = mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                            R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(index);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();

            if (subMenu != null) {
                int index = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();

                // index starts at the "off" entry, so a mode outside the three cases checks "off".
                switch (mode) {
                    case OFF:
                        index = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        index = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        index = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subItem = subMenu.findItem(index);

                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        // The base class also gets a chance to adjust the menu.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        // Handle depending on request code
        switch (requestCode) {
            case 1:
                // Set ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granted
                    setAsSound(pendingPermissionId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // Set notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granted
                    setAsSound(pendingPermissionId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // Set alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Granted
                    setAsSound(pendingPermissionId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Other codes belong to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset after handling
        pendingPermissionType = -1;
        // The pending request is cleared after every result, granted or not, including codes that
        // belong to the base class.
        pendingPermissionId = -1;
    }

    @Override
    protected void onRestart() {
        // Runs when the activity comes back from being stopped, before onStart.
        super.onRestart();

        if (playlistExpandable) {
            // Only expandable playlists refresh the ad and re-check the manager's status here.
            AdManager.refresh();

            PlaylistStatus status = Audio203836_PlaylistManager.getStatus(this);
            // EXPANDED asks for a fresh expansion; SAVED reloads the stored file with the 24-hour
            // maximum age. Other statuses do nothing.
            if (status == PlaylistStatus.EXPANDED) {
                // Expanded - refresh playlist
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Saved - reload playlist
                loadPlaylistService(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // State is restored in onCreate; this adds nothing beyond the base class.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // Adds nothing beyond the base class.
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Metadata task
        AudioItem item = pendingTrackItem;
        // Saved only while a lookup is pending; onCreate treats its presence as "lookup in
        // progress".
        if (item != null) {
            outState.putParcelable("GettingTrackInfo", item);
        }

        // Cached web page
        outState.putString("LastBad7Html", lastStatusHtml);

        // Is showing track info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Update track info dialog values for restore
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read from the live ScrollView at save time, not from the stored
            // field.
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Progress indicator in action bar
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        // These two flags let the recreated menu show refresh progress again.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        // Playlist expandable
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Refreshes the player type and reconnects services and receivers every time the screen
        // becomes visible.
        super.onStart();

        // Read from PodcastPreferences each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // A bind is requested only when none is bound or pending, so a repeated onStart does not
        // bind twice.
        if (!serviceBound && !serviceStarting) {
            // Bind to audio service and tell it to create the player
            serviceStarting = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.audio.action.START",
                                       null, this,
                                       AudioService.class);
            intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.PLAYER_TYPE",
                            0);
            // The connection result arrives in audioServiceConnection.onServiceConnected.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service; cacheServiceConnection then requests this screen's cache
        if (!cacheBound) {
            // The connection result arrives in cacheServiceConnection, which then requests this
            // screen's cache file.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                        Context.BIND_AUTO_CREATE);
        }

        // Start audio service receiver
        if (audioServiceReceiver == null) {
            // Create filter
            IntentFilter filter =
                    new IntentFilter("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.STATE_CHANGED");
            // Receives the service's state, now-playing text, position, track change and error
            // broadcasts; the receiver ignores them unless the service holds this playlist.
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.POSITION_CHANGED");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.TRACK_CHANGED");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register receiver
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                // Registered dynamically, so the receiver gets broadcasts only between onStart and
                // onStop.
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Start ringtone receiver
        if (ringtoneReceiver == null) {
            // Create filter
            IntentFilter filter =
                    new IntentFilter("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.RINGTONE_SET");
            // Listens for the set-ringtone service's success and error broadcasts.
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register receiver
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Start playlist receiver
        if (playlistReceiver == null) {
            // Create filter
            IntentFilter filter =
                    new IntentFilter(
                            "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203836.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // Listens for the manager's loaded, not-loaded, saved, expanded and error broadcasts
            // for this screen.
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203836.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203836.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create and register receiver
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Update UI
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Undoes onStart's bindings and registrations, after saving the playlist and cancelling
        // the reconcile pass.
        super.onStop();

        // Save playlist to storage if expandable
        if (playlistExpandable &&
            !Audio203836_PlaylistManager.isSaving(this)) {
            // An expandable playlist is saved unless the manager is already saving.
            savePlaylist();
        }

        // Kill the cache sync task
        if (cacheSyncTask != null) {
            // Cancelling here matches the check in onPostExecute, which skips the list refresh for
            // a cancelled pass.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind audio service
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            // serviceStarting is cleared together with serviceBound so the next onStart binds
            // again.
            serviceStarting = false;
        }

        // Unbind audio cache service
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            // Only the bound flag is cleared; audioCacheService keeps its reference.
            cacheBound = false;
        }

        // Unregister audio service receiver
        if (audioServiceReceiver != null) {
            // Each unregister is guarded by the null check, so it runs at most once per
            // registration.
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister ringtone receiver
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist receiver
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release views
        trackTitleView = null;
        // The cached view references are dropped; updateSeekBar and setTrackTitleText look them up
        // again.
        seekBar = null;

        // Hide the progress indicator
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int actionBarColor) {
        // Colors loaded
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;
            // The music controls take the status bar color as their background.
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The action bar color becomes the active tint, or -1 makes applyToolbarColors read the
        // theme again.
        applyToolbarColors(actionBarColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies this screen's layout for the base class to set.
        setContentView(R.layout.audio_main);
    }


    /******************************************************************************
     ****************************************************************************** Miscellaneous support functions
     ******************************************************************************/

    private static String buildEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    /******************************************************************************
     ****************************************************************************** Nested classes
     ******************************************************************************/

    /** Audio service broadcast receiver class. */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from the service's broadcasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action
            String action = intent.getAction();

            // Every action is ignored unless the service holds the same playlist as this screen.
            if (isPlayingCurrentPlaylist()) {
                if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.STATE_CHANGED"
                        .equals(action)) {
                    // Player state changed
                    String playerState =
                            intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.STATE");

                    intent.getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.PLAYER_TYPE",
                                       0);

                    // Update audio UI based on new player state
                    switch (AudioService.PlaybackState.valueOf(playerState)) {
                        // The state extra must name a PlaybackState constant exactly; valueOf
                        // throws for any other string or for null.
                        case Playing:
                            // Playing
                            updateSeekBar();
                            // Playing refreshes the seek bar, shows pause, stops blinking and
                            // leaves the time visible.
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            // Paused
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                // Paused shows play and starts blinking the current time.
                                blinkTimer.start();
                            }
                            break;

                        case Preparing:
                            // Preparing
                            if (audioService != null) {
                                // Preparing shows the new track's title and resets the position
                                // display to 0:00.
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            // Stopped
                            if (seekBar == null) {
                                // Stopped looks the seek bar up again because onStop may have
                                // dropped the reference.
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked on stop unless it already shows the no_track
                            // text.
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;

                        default:
                            break;
                    }

                    // Notify adapter that data set has changed
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Row states depend on playback state, so every state change redraws the list.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // Position changed
                    if (seekBar != null) {
                        // The position extra defaults to 0 and is used both as seek bar progress
                        // and as the formatted current time.
                        int currentPosition = intent.getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.SEEK_POSITION",
                                                                 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                }
                else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    // Now playing text changed
                    String nowPlaying =
                            intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. Non-empty text is blanked while the service is
                    // stopped and the title shows something other than no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                             audioService.getState() == AudioService.PlaybackState.Stopped &&
                             statusText != null &&
                             !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    // Written through setTrackTitleText so statusText stays in step with the view.
                    setTrackTitleText(nowPlaying);
                }
                else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.TRACK_CHANGED"
                        .equals(action)) {
                    // Track changed - nothing to do
                }
                else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.ERROR"
                        .equals(action)) {
                    // Error
                    String errorMessage =
                            intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.ERROR_MESSAGE");
                    // A null error message leaves the title unchanged.
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /** Audio cache service broadcast receiver class. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache broadcasts need no handling here
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the set-ringtone service's result and
     * error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get action; no result is shown
            String action = intent.getAction();

            if (!"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.ERROR"
                        .equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles each manager broadcast: loaded and expanded install the new playlist,
            // not-loaded starts an expansion, and error hides progress when expansion failed.
            String action = intent.getAction();
            boolean isAudioServiceSync = false;

            // isAudioServiceSync is worked out against the old playlist before the field is
            // replaced. It is true when the service has no playlist or holds one the same as the
            // playlist being replaced.
            if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203836.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Loaded successfully
                isAudioServiceSync =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist()
                                 .isSameAs(playlist));
                // Modes are read from preferences before the swap and applied to the loaded
                // playlist, so the stored file does not override the user's choices.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                // This local shadows the field; the qualified Audio203836.this.playlist is the
                // field.
                Playlist playlist = Audio203836_PlaylistManager.getCurrentPlaylist();

                // Update UI
                if (playlist != null) {
                    Audio203836.this.playlist = playlist;
                    Audio203836.this.playlist.repeatMode = repeatMode;
                    Audio203836.this.playlist.shuffleMode = shuffleMode;

                    // Called after the field has been replaced, to move the service onto the new
                    // playlist while keeping its current track where that can be found.
                    syncServicePlaylist(Audio203836.this.playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded playlist is written back through the manager.
                    savePlaylist();

                    // Sets the service's playlist again when it had none or was on the playlist
                    // just replaced.
                    if (isAudioServiceSync) {
                        audioService.setPlaylist(Audio203836.this.playlist);
                        audioService.startPosition = 0;
                    }

                    // The seek bar and buttons are refreshed because the playlist identity may
                    // have changed.
                    updateSeekBar();

                    if (audioService != null &&
                        isPlayingCurrentPlaylist() &&
                        audioService.getState() ==
                        AudioService.PlaybackState.Paused) {
                        // A paused service on this playlist resumes the blinking time display.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Not loaded
                expandPlaylist();
            }
            else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203836.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expanded
                isAudioServiceSync =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist()
                                 .isSameAs(playlist));
                // Same installation steps as loaded, except nothing is saved here, since
                // expandPlaylist already asked the manager to save after expanding, and progress
                // is hidden at the end.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio203836_PlaylistManager.getCurrentPlaylist();

                // Update UI
                if (playlist != null) {
                    Audio203836.this.playlist = playlist;
                    Audio203836.this.playlist.repeatMode = repeatMode;
                    Audio203836.this.playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(Audio203836.this.playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Same rule as in the loaded case: only a service that had no playlist or had
                    // the replaced one is repointed.
                    if (isAudioServiceSync) {
                        audioService.setPlaylist(Audio203836.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Ends the refresh progress started by expandPlaylist.
                hideRefreshAction();
            }
            else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203836.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Saved - nothing to do
            }
            else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203836.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Error
                String statusText = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Unable to expand - hide progress indicator
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Connection to audio service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Called when the connection is made
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceBound is set before the UI refresh so later checks see the service as bound.
            serviceBound = true;

            // Update UI seek bar
            updateSeekBar();

            // A service that is already paused makes the current time start blinking.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist == null || audioService == null) {
                // No playlist - nothing to do
            }
            else {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one gets this screen's playlist without
                // auto-play.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // No or empty audio playlist - set it from activity
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(audioPlaylist)) {
                    // Same playlist - adopt the service's copy
                    playlist = audioPlaylist;
                    // Adopting the service's own object means this screen and the service share
                    // one playlist, so index changes made by the service show in the list.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // Notify changes
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // A fresh launch (no saved state) plays the first track once, under the same
                // rule as refreshPlaylistAdapter. Clearing the flag
                // stops refreshPlaylistAdapter from doing it again.
                if (needsInitialRefresh) {
                    // Initial tasks - set and play the first track
                    boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
                    // Example: service stopped, so track 0 plays; paused on another playlist, so
                    // track 0 plays; paused on this playlist or already playing, so nothing
                    // changes.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
                        playTrackAtIndex(0);
                    }
                    // Cleared so refreshPlaylistAdapter does not repeat the auto-play check.
                    needsInitialRefresh = false;
                }
            }

            // Update shuffle and repeat indicators
            updateShuffleIndicator(getShuffleMode());
            // The indicators are refreshed from the stored modes on every connection.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service disconnects
            serviceBound = false;
        }
    };

    // Connection to audio cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Called when the connection is made
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // Marks the cache service bound so onStart skips a second bind and onStop knows to
            // unbind.
            cacheBound = true;

            // Get cache status
            audioCacheService.requestCache("Audio203836_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service disconnects
            cacheBound = false;
            // The stored cache status is dropped together with the binding.
            cacheServiceStatus = null;
        }
    };


    /******************************************************************************
     ****************************************************************************** Media controls
     ******************************************************************************/

    private ImageButton playButton;
    /**
     * The control views are looked up lazily and cached; onStop drops seekBar and trackTitleView
     * so they are found again after restart.
     */
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Toggles the current time view while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the current time view between visible and invisible. The Paused state
        // starts the timer; Playing, Preparing and Stopped stop it and force the view visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Toggled only when the view exists, so a tick before the view is found does not
                // shift the phase.
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    private Runnable progressUpdater = new Runnable() {
        // Updates the seek bar once and re-posts itself after 1000 ms while the service keeps
        // playing, so the loop ends by itself after a pause or stop.
        @Override
        public void run() {
            if (audioService != null) {
                // Update the seekbar to reflect current playback position
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // -1 means the service has no position; the time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Check if still playing (may have paused)
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so a bar dropped in onStop stops receiving
                        // ticks.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /******************************************************************************
     ****************************************************************************** Playlist and playback functions
     ******************************************************************************/

    private String buildListeningLabel(AudioItem item) {
        // Create list text
        String trackDescription = item != null ? item.title : "";

        // Append any extended description if available
        if (item != null && trackDescription != null &&
            trackDescription.length() > 0) {
            // Example: title "Song", year "1999", empty album, artist "Band" gives "Song (1999,
            // Band)". With none of the three fields the title is left bare.
            String year = item.year;
            String album = item.album;
            String artist = item.artist;

            boolean hasYear = year != null && year.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;

            // Parentheses are added only when at least one of year, album or artist is non-empty.
            if (hasYear || hasAlbum || hasArtist) {
                // At least one has a value - append all values
                StringBuilder builder = new StringBuilder(trackDescription);
                builder.append(" (");

                if (hasYear) {
                    builder.append(year);

                    if (hasAlbum) {
                        builder.append(", ").append(album);
                    }
                    if (hasArtist) {
                        builder.append(", ").append(artist);
                    }
                }
                else if (hasAlbum) {
                    builder.append(album);

                    if (hasArtist) {
                        builder.append(", ").append(artist);
                    }
                }
                else if (hasArtist) {
                    builder.append(artist);
                }

                // Finish building
                builder.append(")");
                // The present values are joined by ", " in the fixed order year, album, artist.
                trackDescription = builder.toString();
            }

            // Append URI if it should be shared
            if (item.shouldShareUri()) {
                // When the item allows it, the URI follows the label after a space.
                if (trackDescription.length() > 0) {
                    trackDescription += " ";
                }
                trackDescription += item.uri;
            }
        }
        else {
            // Use URI if no title available
            trackDescription = item != null && item.uri != null &&
                               item.uri.length() > 0 ? item.uri : "";
        }

        // Whatever was built is wrapped in the listening_to format string.
        return getString(R.string.listening_to, trackDescription);
    }

    private void requestWriteStorageThenSet(int type, final int index) {
        // Remember request type and index of audio
        pendingPermissionType = type;
        pendingPermissionId = index;

        // When granted, this skips to the switch at the end, which sets the sound immediately.
        if (ContextCompat.checkSelfPermission(this,
                                              android.Manifest.permission
                                                      .WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // Write external storage permission NOT GRANTED
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                                                          android.Manifest.permission
                                                            .WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation first, then request the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          // OK requests the permission. Cancel, any other button
                                          // and dismissing the dialog all drop the pending
                                          // request.
                                          switch (which) {
                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  // No
                                                  pendingPermissionType = -1;
                                                  pendingPermissionId = -1;
                                                  break;

                                              case DialogInterface.BUTTON_POSITIVE:
                                                  // Yes
                                                  String[] permissions =
                                                          {
                                                                  android.Manifest.permission
                                                                          .WRITE_EXTERNAL_STORAGE
                                                          };
                                                  // The sound type doubles as the request code, so the
                                                  // answer arrives in onRequestPermissionsResult under
                                                  // case 1, 2 or 3.
                                                  ActivityCompat.requestPermissions(
                                                          Audio203836.this,
                                                          permissions,
                                                          pendingPermissionType);
                                                  break;

                                              default:
                                                  pendingPermissionType = -1;
                                                  pendingPermissionId = -1;
                                                  break;
                                          }
                                      }
                                  }, new DialogInterface.OnCancelListener() {
                              @Override
                              public void onCancel(DialogInterface dialog) {
                                  pendingPermissionType = -1;
                                  pendingPermissionId = -1;
                              }
                          });
            }
            else {
                // No explanation needed, we can request the permission.
                String[] permissions =
                        {
                                android.Manifest.permission
                                        .WRITE_EXTERNAL_STORAGE
                        };
                // No rationale is needed, so the permission is requested directly with the same
                // type-as-code rule.
                ActivityCompat.requestPermissions(this, permissions, pendingPermissionType);
            }
        }
        else {
            // Write external storage permission granted
            switch (pendingPermissionType) {
                // Ringtone
                case 1:
                    // Types 1, 2 and 3 map to the ringtone, notification and alarm sound types.
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                // Notification sound
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                // Alarm sound
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Reset pending permission type and index
            pendingPermissionType = -1;
            // Cleared because the request has been carried out and nothing more is pending.
            pendingPermissionId = -1;
        }
    }

    /**
     * maxAge is the maximum file age in milliseconds. It uses the same JSON file name as save and
     * expand.
     */
    private void loadPlaylistService(long maxAge) {
        // Start the playlist manager service
        Intent intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203836.PlaylistManager.action.LOAD",
                                   null,
                                   this, Audio203836_PlaylistManager.class);
        // Uses the same file name as savePlaylist and expandPlaylist, so load, save and expand
        // work on one stored playlist.
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME",
                        "Audio203836_playlist.json");
        // Example: 86400000 allows a stored file up to 24 hours old; 0 is passed when restoring an
        // info lookup.
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAge);
        // Runs asynchronously; the result comes back as a PlaylistManagerReceiver broadcast.
        this.startService(intent);
    }

    void showTrackInfo(final AudioItem item, final TrackResult result) {
        // Track info ready or no info available - clear pending object
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Replace progress dialog with track info dialog
                    removeDialog(3);

                    // Create track info and show it
                    applyTrackInfo(item, result);
                    // New info always opens at the top, and showingTrackInfo is set before
                    // showDialog so onPrepareDialog fills the sections.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStatusHtml(item.uri);
                }
            });
        }
    }

    /** Ends a track info lookup: the task and its item are done. */
    void finishTrackInfoLookup() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** A newly filled track info dialog starts at the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Nothing is held past a lookup beyond what finishTrackInfoLookup clears. */
    void releaseTrackInfoLookup() {
    }

    private void applyTrackInfo(AudioItem item, TrackResult result) {
        // TrackResult.empty() is compared by identity and treated like null: only the item's own
        // title and description are shown.
        if (result != null && result != TrackResult.empty()) {
            // Real track info object - show status information
            String lineBreak = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                // Example: item title "Station" and song "Tune" give "Station", a blank line, then
                // "Tune", using the platform line separator.
                trackInfoTitle = item.title + lineBreak + lineBreak + result.getSongTitle();
            }
            else {
                trackInfoTitle = item.title;
            }

            // SHOUTcast info
            trackInfoShoutcast =
                    (result.status != 0 ? getString(R.string.metadata_status_online) :
                     getString(R.string.metadata_status_offline)) +
                    lineBreak +
                    getString(R.string.metadata_current_listeners, result.currentListeners,
                              result.uniqueListeners) + lineBreak +
                    getString(R.string.metadata_peak_listeners, result.peakListeners) +
                    lineBreak +
                    getString(R.string.metadata_max_listeners, result.maxListeners) +
                    lineBreak +
                    getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            // No track info object, so show just the info from the playlist
            trackInfoTitle = item.title;
            // Empty status text hides the listener status section in onPrepareDialog.
            trackInfoShoutcast = "";
        }

        // Always empty
        trackInfoArtist = "";
        trackInfoAlbum = "";
        // Artist, album and year are set to empty here, so onPrepareDialog hides those sections.
        trackInfoYear = "";

        // Description
        trackInfoDescription = item.description;
    }

    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        // Determine the shuffle state and set the button image accordingly
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    // Shuffle off
                    button.setImageDrawable(getResources()
                                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    // Shuffle on
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // Default to off (sequential)
                    button.setImageDrawable(getResources()
                                                    .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setShuffleMode(Playlist.PlaylistMode mode, String toastText) {
        // Update activity playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // Each switch to SHUFFLE reorders the activity's playlist again.
                playlist.shuffle();
            }
        }

        // Update service playlist if applicable
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service's playlist is shuffled only when the activity has no playlist or
            // hasSameOrder reports a different order from the activity's playlist.
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // Update UI indicator
        updateShuffleIndicator(mode);

        // Write new mode to preferences
        SharedPreferences preferences =
                getSharedPreferences(
                        "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioActivity"
                        , Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // name() is written so that getShuffleMode can turn it back into the enum with
                // valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode call sees the new value.
                editor.commit();
            }
        }

        // Show toast if applicable
        if (toastText != null && toastText.length() > 0) {
            // Menu choices pass null, so only button toggles show a toast.
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // Determine the repeat state and set the button image accordingly
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if (button != null) {
            switch (mode) {
                case OFF:
                    // Repeat off
                    button.setImageDrawable(getResources()
                                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    // Repeat one track
                    button.setImageDrawable(
                            getResources()
                                    .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    // Repeat all
                    button.setImageDrawable(getResources()
                                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils
                                                  .resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    // Default to off
                    button.setImageDrawable(getResources()
                                                    .getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Set repeat mode in service, playlist and UI. This does not restart playback.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Write new mode to preferences
        SharedPreferences preferences =
                getSharedPreferences(
                        "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioActivity"
                        , Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE as the enum name, which getRepeatMode reads back.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show toast if applicable
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }


    /******************************************************************************
     ****************************************************************************** Miscellaneous support functions
     ******************************************************************************/

    private void showConfirmDialog(String text,
            android.content.DialogInterface.OnClickListener listener,
            android.content.DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; the cancel
        // listener covers dismissal without a button.
        new android.app.AlertDialog.Builder(Audio203836.this)
                .setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean show) {
        // The pause button shows only when the caller reports playing and the service holds this
        // playlist; otherwise play shows. Exactly one of the two is visible when both views exist.
        boolean isPlaying = show && isPlayingCurrentPlaylist();

        // Play button
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFileExisting(String uri) {
        // Uncached files don't exist by definition
        if (audioCacheService == null || uri == null || uri.length() <= 0) {
            return false;
        }

        boolean exists = false;

        // Check if the file exists locally
        File file = new File(audioCacheService.getPath(uri));

        // Asks the cache service for the local path it uses for the URI and checks that file on
        // disk.
        if (file.exists()) {
            exists = true;
        }

        // Done
        return exists;
    }

    private boolean isNewStatusHtml(String uri) {
        // Differs from the last status page seen
        boolean valid = uri != null;

        if (valid && uri != null) {
            valid = !uri.equals(lastStatusHtml);
        }

        return valid;
    }

    private boolean hasTelephony() {
        // True if no telephony manager is available or the device has a phone radio
        TelephonyManager manager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);

        // A missing telephony manager counts as having telephony, so the ringtone option stays
        // enabled in that case.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void requestWriteSettingsThenSet(final int type, final int index) {
        // Remember request type and index of audio
        pendingPermissionType = type;
        pendingPermissionId = index;

        // Show an explanation, then open the write settings page
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                          new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                  switch (which) {
                                      case DialogInterface.BUTTON_NEGATIVE:
                                          // No
                                          pendingPermissionType = -1;
                                          pendingPermissionId = -1;
                                          break;

                                      case DialogInterface.BUTTON_POSITIVE:
                                          // Yes - open app settings page where write settings
                                          // permission can be set
                                          Intent intent =
                                                  new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                          // The package URI points the settings page at this app's
                                          // own entry.
                                          intent.setData(Uri
                                                                 .parse("package:com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot"));
                                          // Code 50 is what onActivityResult checks before moving
                                          // on to the storage permission step.
                                          startActivityForResult(
                                                  intent,
                                                  50);
                                          break;

                                      default:
                                          pendingPermissionType = -1;
                                          pendingPermissionId = -1;
                                          break;
                                  }
                              }
                          }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionId = -1;
            }
        });
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Update playlist in audio service, keeping the current track where possible
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.reset();

                // Compares the service's playlist with the field playlist, which the broadcast
                // handlers replace before calling this.
                if (!oldPlaylist.matches(playlist)) {
                    // Service plays another playlist object
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        // Different playlist - leave the service alone
                        return;
                    }

                    // Example: the service's index 3 still holds its current item, so index 3 is
                    // copied. Otherwise the item is looked up in the new list, first by item and
                    // then by URI, and -1 results when nothing is found.
                    int currentIndex = oldPlaylist.getCurrentIndex();

                    // Verify index is valid and item at index still matches current
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(oldPlaylist.getItem(currentIndex),
                                           audioService.getCurrentItem())) {
                        // Index doesn't match - try to find current track in new playlist
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);

                            if (currentIndex == -1) {
                                // Item not found - try by URI
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            // With no current item there is no index to carry over.
                            currentIndex = -1;
                        }
                    }

                    // Copy current track index
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        // Only a valid index is applied; otherwise the new playlist keeps its own
                        // current index.
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // Copy player state
                newPlaylist.playerState = audioService.getState();
            }

            // Set audio service playlist and reset track position
            audioService.setPlaylist(newPlaylist);
            // The service always starts the next track from position 0 after a playlist change.
            audioService.startPosition = 0;
        }
    }

    private void showToast(String text) {
        // Empty or null text shows nothing. One Toast object is created once and reused, so each
        // call updates that same toast.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String text) {
        // Looked up once and cached.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void applyToolbarColors(int actionBarColor) {
        // Update activity color variables with new theme colors
        if (actionBarColor == -1) {
            // Set colors to match current theme
            int resource = ThemeUtils
                    .getAttributeResourceId(this, R.attr.toolbar_theme);

            // A resource id of 0 means the theme attribute did not resolve, so activeColor keeps
            // its previous value.
            if (resource != 0) {
                actionBarColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.resolveTheme(this, resource));
                activeColor = actionBarColor;
            }
        }
        else {
            activeColor = actionBarColor;
        }

        // Set up shuffle and repeat off color
        inactiveColor = activeColor;

        int resource = ThemeUtils
                .getAttributeResourceId(this, R.attr.toolbar_theme);

        if (resource != 0) {
            // The inactive tint is derived from the toolbar theme and the active color; without
            // the theme it equals the active color.
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, resource),
                                                        activeColor);
        }

        // Tint playback icons to match active color
        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            // Transport icons and time texts take the active tint.
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            // Shuffle and repeat start with the inactive tint; the indicator updates later set the
            // tint that matches each mode.
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void setAsSound(int selectedIndex, int type) {
        // Set the audio item from the current playlist as the system ringtone, notification sound,
        // or alarm sound
        String state = Environment.getExternalStorageState();

        // Requires mounted external storage; otherwise the user is told which sound type could not
        // be set.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // External storage mounted
            Playlist currentPlaylist = playlist;

            if (currentPlaylist != null) {
                // An out-of-range index becomes a null item, which gives the "could not get
                // selected item" toast.
                AudioItem item = currentPlaylist.isValidIndex(selectedIndex) ?
                                 currentPlaylist.getItem(selectedIndex) : null;

                if (item != null) {
                    if (item.source.isLive()) {
                        // Live streams can't be set as sounds
                        Toast toast = Toast.makeText(this,
                                                     getString(R.string.unable_to_set_live_stream,
                                                               getSoundTypeName(type)),
                                                     Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Start the service that sets the sound
                        Intent startIntent = new Intent(this, SetRingtoneService.class);
                        // Reached when the device has telephony or the type is not a ringtone. The
                        // service gets the item, the playlist folder and the sound type.
                        startIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.AUDIO_ITEM",
                                             item);
                        startIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.AUDIO_FOLDER",
                                             currentPlaylist.folder);
                        startIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.RINGTONE_TYPE",
                                             type);
                        // The outcome arrives as a broadcast to SetRingtoneReceiver.
                        startService(startIntent);
                    }
                    else {
                        // Ringtone on a device without phone
                        Toast toast = Toast.makeText(this,
                                                     R.string.unable_to_set_ringtone_on_wifi,
                                                     Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else {
                    // No audio item selected
                    Toast toast = Toast.makeText(this,
                                                 R.string.error_could_not_get_selected_item,
                                                 Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else {
                // No playlist
                Toast toast = Toast.makeText(this, R.string.error_no_playlist,
                                             Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else {
            // Missing external storage - warn user
            Toast toast = Toast.makeText(this,
                                         getString(R.string.unable_to_set_no_external_storage,
                                                   getSoundTypeName(type)),
                                         Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up lazily and cached; the blink timer uses the same reference.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrackAtIndex(int index) {
        // Set the track index, then start the audio service and tell it to play
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so with no adapter nothing plays even though the index
        // has already been set.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            // Set playlist and position
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Auto-play is turned off before the explicit play intent.
            audioService.setAutoPlay(false);

            // Active service to play audio
            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                                            this, audioService.getClass());
            startIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.TRACK_INDEX",
                                 index);

            // Start service
            startService(startIntent);

            // Look the title view up again
            trackTitleView = null;

            // If the connection was lost, the same play intent is used to bind again; otherwise
            // the controls are refreshed at once.
            if (!serviceBound) {
                // Bind to audio service
                serviceStarting = true;
                bindService(startIntent, audioServiceConnection,
                            Context.BIND_AUTO_CREATE);
            }
            else {
                // Audio service already bound - refresh UI
                updateSeekBar();
            }
        }
    }

    private void setTrackTitleText(String text) {
        // Remember track title
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private String getSoundTypeName(int type) {
        // Get name for use in messages
        String name;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                // Ringtone
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                // Notification sound
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                // Alarm sound
                name = getString(R.string.alarm_sound);
                break;

            default:
                // Unknown - throw error
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private void expandPlaylist() {
        // Start the playlist manager service
        Intent intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203836.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(), Audio203836_PlaylistManager.class);

        // Build and pass the playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio203836/playlist_679366_672437_203836";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // A freshly built playlist is placed in the manager's static slot before the service
        // starts, since the intent carries only resource ids and options.
        Audio203836_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio203836_track_files);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio203836_track_titles);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio203836_track_descriptions);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio203836_track_types);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME",
                        "Audio203836_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // save.
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        this.startService(intent);

        // Show refresh action
        showRefreshAction();
    }

    private void savePlaylist() {
        // Ask the playlist manager service to save the current playlist
        Intent intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203836.PlaylistManager.action.SAVE",
                                   null,
                                   this, Audio203836_PlaylistManager.class);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME",
                        "Audio203836_playlist.json");
        Audio203836_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistAdapter() {
        // Update the adapter with new playlist data
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                // The three listener arguments are this activity itself, in its roles as the
                // implemented interfaces.
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this, this.playlist,
                                            R.layout.audio_list_row_audio203836));
            }
            else {
                // Refresh adapter with new data
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Scroll to the last saved position
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // listIndex is written by savePlaybackState; it defaults to 0, the top of the
                // list.
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Run initial tasks on first audio service bind
            if (needsInitialRefresh && playlist != null && audioService != null) {
                boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
                // Same rule as in onServiceConnected: a stopped service, or one paused on another
                // playlist, starts track 0.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
                    playTrackAtIndex(0);
                }

                // Refresh complete
                needsInitialRefresh = false;
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Returns the saved repeat state, falling back to playlist, service or default
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences =
                getSharedPreferences(
                        "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioActivity"
                        , Context.MODE_PRIVATE);
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences
                            .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Fallback order: the activity's playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        // Return
        return repeatMode;
    }

    private Playlist.PlaylistMode getShuffleMode() {
        // Returns the saved shuffle state, falling back to playlist, service or default
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences preferences =
                getSharedPreferences(
                        "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioActivity"
                        , Context.MODE_PRIVATE);
        if (preferences != null) {
            shuffleMode = Playlist.PlaylistMode.valueOf(
                    preferences.getString("PLAYLIST_MODE",
                                          Playlist.PlaylistMode.SEQUENTIAL
                                                  .name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        // Return
        return shuffleMode;
    }

    private void savePlaybackState() {
        // Save the position in the list and track playback state
        SharedPreferences preferences = null;

        if (layoutManager != null) {
            // Get current list index
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, so the top of the list is saved.
            if (listIndex == -1) {
                listIndex = 0;
            }

            preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        // playerState is read through name(), so a playlist with a null
                        // playerState would throw here.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Return true if the service holds the current playlist
        boolean isPlaying =
                audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());

        return isPlaying;
    }

    private boolean canWriteSettings() {
        // Check to see if the write settings permission is available
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
               Settings.System.canWrite(this) : true;
    }


    /******************************************************************************
     ****************************************************************************** User interface functions
     ******************************************************************************/

    private void showRefreshAction() {
        // Show progress on the refresh menu item, or remember to do so once it exists
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    private void hideRefreshAction() {
        // Hide progress on the refresh menu item
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    private void updateSeekBar() {
        // Looks the seek bar up again on each call because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // The bar is enabled only while the service holds this playlist; otherwise it is
            // disabled.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // Same playlist that's already playing or paused - refresh info
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the same units.
                    seekBar.setMax(audioService.getDuration());

                    // Show now playing track title if not already shown
                    if (trackTitleView == null) {
                        // The now-playing title is set only when the title view has not been
                        // looked up yet, as after onStop.
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    // Current position
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Progress bar updater
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop, which keeps itself going while the
                        // service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    // No track loaded
                    seekBar.setProgress(0);
                }

                // Seek from user input
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                boolean fromUser) {
                        // Only user drags seek; progress set by code does not, so the updater
                        // cannot trigger seeks.
                        if (fromUser && audioService != null) {
                            // Only seek in current playlist
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Update UI
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Update UI to show play or pause button
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Not playing from this playlist
                seekBar.setEnabled(false);
            }
        }
    }


    /******************************************************************************
     ****************************************************************************** Interface methods
     ******************************************************************************/

    @Override
    public void onTrackClick(int position) {
        // Play track
        if (position >= 0) {
            // Negative positions are ignored; a valid tap plays that row from the start.
            playTrackAtIndex(position);

            // Log event
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Create context menu
        if (playlist != null && playlist.isValidIndex(position)) {
            // Invalid positions or a missing playlist give no menu entries at all.
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                // With an item, the header is its title and a track info entry (group 6) is added.
                menu.setHeaderTitle(item.title);

                // Get track info
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                // Menu in error state
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone menu item only on devices with a phone
            if (ringtoneAllowed && hasTelephony()) {
                // The ringtone entry needs both the permission flag and a phone radio.
                menu.add(1, position, Menu.NONE,
                         R.string.audio_context_menu_ringtone);
            }

            // Notification sound menu item
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE,
                         R.string.audio_context_menu_notification_sound);
            }

            // Alarm menu item
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE,
                         R.string.audio_context_menu_alarm_sound);
            }

            // Share track menu item
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE,
                         R.string.audio_context_menu_share);
            }

            // Download and delete entries for a track the cache can hold (groups 12 and 19)
            if (item != null && item.isCacheable()) {
                // Download (group 12) and delete download (group 19) are offered only for tracks
                // the cache can hold.
                menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
                menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
            }
        }
    }
}
