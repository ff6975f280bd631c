/*
 * Runs an audio-player screen. It shows a playlist in a RecyclerView and lets the user play,
 * pause, skip, shuffle, repeat, share, download and set tracks as ringtones. All playback goes
 * through a bound AudioService, which this screen drives by sending it intents and reading its
 * state. The playlist is either built at once from resource arrays or, when expandable, loaded,
 * expanded and saved by Audio203842_PlaylistManager, whose broadcasts replace the playlist field
 * and pass it to the service. onStart binds the audio and cache services and registers three
 * receivers, and onStop undoes each of these, so service and receiver fields are only usable
 * between those two calls. The service connection and a ready playlist can arrive in either order,
 * so both paths check resumeRefresh to prepare the first track once on a fresh start.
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
 * The class fills three listener roles for the playlist adapter. refreshPlaylistView passes this
 * same instance as the context, the row click listener and the context menu listener, so row taps
 * come back through onTrackClick and long presses through onCreateContextMenu.
 */
public class Audio203842 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean trackingEnabled = true;

    /**
     * One checker is shared by every instance of the screen. isParentReachable asks it whether a
     * parent screen can be reached under the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Holds the last toolbar background colour received in onToolbarSwatchReady. That callback
     * also paints it behind the music controls.
     */
    private int toolbarColor;

    // Flag to store and restore status of the track info dialog
    boolean showingTrackInfo;

    // The track info dialog view
    private View trackInfoView;

    // The saved track information
    int trackInfoScrollY;

    /**
     * This string and the other trackInfo strings below are written by fillTrackInfo and rendered
     * by onPrepareDialog for dialog 2. A null or empty value there hides the whole section:
     * heading, separator line and text. They are written to and read back from the instance state
     * bundle, so an open info dialog shows the same text after the activity is recreated.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;
    /**
     * Holds tags read by a tag task, set in the onTrackInfo callback just before
     * showTrackInfoDialog. fillTrackInfo copies artist, album and year from it and then sets it
     * back to null, so tags from one track never leak into the next dialog. It is not put in the
     * saved state, unlike the strings around it.
     */
    TrackInfo trackInfoTags;

    /**
     * A multi-line stream status block built by fillTrackInfo from a non-empty TrackResult: online
     * or offline, then listener counts and bitrate. It is set to an empty string when no stream
     * result exists, which hides its section in the dialog.
     */
    String trackInfoShoutcast;

    /**
     * Copied from the AudioItem's description each time fillTrackInfo runs. When it is not empty,
     * onPrepareDialog also restores the dialog's scroll position, because only this section posts
     * a scroll.
     */
    String trackInfoDescription;

    // The track currently getting information
    AudioItem pendingTrack;

    // The current task for retrieving track information
    TrackInfoLoader trackInfoTask;

    /**
     * Holds the URL of the last live stream whose info fetch reported status -1 or -3. It is
     * written from the Fetcher status callback and read by isNewHtml. A later info request for the
     * same URL then skips the fetch and opens the dialog with an empty result. It is volatile
     * because the callback that writes it may run on another thread, and it is carried across
     * recreation in the bundle.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. When true, the playlist
     * is loaded, expanded and saved by the playlist manager service through broadcasts, and
     * onRestart and onStop do extra work. When false, onCreate builds the playlist in place from
     * the arrays.
     */
    private boolean playlistExpandable;

    // Set on a fresh start so the first track gets prepared once the playlist is ready
    private boolean resumeRefresh;

    /**
     * Set to true when the activity hands over a non-configuration instance, and reset to false on
     * every onPause.
     */
    private boolean retainingConfig;

    /**
     * Found in onCreate before any playlist work. Several methods call recyclerView.getAdapter()
     * without a null check on the view itself, so they depend on onCreate having run.
     */
    protected RecyclerView recyclerView;

    /**
     * The linear layout manager used to restore the list scroll position in refreshPlaylistView
     * and to read the first fully visible row in savePosition.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, kept only while needRefresh is true. It is null before the menu is
     * created and after it is removed. showRefreshAction and hideRefreshAction expand or collapse
     * its action view to show or hide loading progress.
     */
    private MenuItem refreshItem;

    /**
     * Records that refresh progress was asked for before the menu item existed.
     * onCreateOptionsMenu replays the request, and hideRefreshAction clears it. It is also saved
     * in the bundle so progress survives recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It becomes true when the
     * playlist is expandable, and it is saved and restored with the instance state.
     */
    private boolean needRefresh;

    /**
     * The playlist this screen shows. It is null until built in onCreate or delivered by a
     * playlist manager broadcast, so almost every method checks it first. It can be replaced by
     * the service's own instance when the two are the same playlist, so changes to current index
     * or modes may then be shared with the service.
     */
    private Playlist playlist;

    private AudioCacheStore pendingCache;

    // Request type and track index waiting for a permission or settings result
    private int pendingRequestType = -1;

    /**
     * Together with pendingRequestType, -1 means no ringtone request is waiting. Both are set
     * before asking for write-settings or storage permission, because the answer comes back later
     * in onActivityResult or onRequestPermissionsResult, which read them. They are reset on
     * decline, cancel, after a permission result, or right after a direct save.
     */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart. The play and start intents in this class
     * put player type 0 in their extras.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused. Each new message replaces the text of the
     * same Toast instead of creating another one.
     */
    private Toast toast = null;

    /**
     * Colour for active controls (play, pause, prev, next, time and title text, and shuffle or
     * repeat while enabled). It keeps this initial value until applyThemeColors runs at the end of
     * onCreate.
     */
    private int customColor = -536870913;

    /**
     * Colour for inactive indicators. applyThemeColors derives it from the toolbar theme and
     * customColor, or copies customColor when no theme resource is found.
     */
    private int tintColor = -536870913;

    /**
     * These show* flags gate the context menu entries and their handlers for ringtone,
     * notification sound, alarm sound and sharing. A false flag both hides an entry and makes its
     * handler a no-op.
     */
    private boolean showRingtoneOption = true;

    private boolean showNotificationOption = true;

    private boolean showAlarmOption = true;

    private boolean showShareOption = true;

    /**
     * Controls the toolbar share item: when true it is shown as an action with the share icon, and
     * when false onCreateOptionsMenu removes it.
     */
    private boolean showShareMenu = true;

    /**
     * Created with the activity, so it posts to the thread that built the activity. Track info
     * code uses it to run dialog changes later instead of inside the current callback or prepare
     * call.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate. -1 means no display was available.
     */
    private int displayRotation = -1;

    /**
     * Connects to AudioService. On connect it stores the service, marks it bound, refreshes the
     * seek bar and blink state, and reconciles which playlist the service and screen share. It
     * then prepares the first track on a fresh start and reloads the shuffle and repeat indicators
     * from preferences.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // audioService is set only a line earlier. Before this, updateSeekBar found no service
            // and left the bar disabled, so it has to run again now.
            updateSeekBar();

            // A service already paused when the screen connects starts the blinking time text
            // straight away, matching what the Paused broadcast would do.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            // Hand the current playlist to the service, or adopt the service's
            // playlist if it is the same one
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks adopts this playlist at position 0 with autoplay off. A
                // service holding some other non-empty playlist is left alone, so playback started
                // from another screen keeps going.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // For the same playlist, the activity takes the service's instance. Current
                    // index, modes and player state are then shared, and the adapter is pointed at
                    // that instance so row highlighting follows the service.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // The adapter can still be null when the connection arrives before the
                    // playlist has been shown. refreshPlaylistView creates it later with whatever
                    // playlist is current then.
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // resumeRefresh is also consumed in refreshPlaylistView(). Whichever of "service
                // connected" and "playlist ready" sees both a playlist and a service first
                // decides whether to prepare track 0, and the flag stops the other from doing it again.
                if (resumeRefresh) {
                    // Example: on a fresh start with the service stopped, track 0 is prepared.
                    // With the service paused on another screen's playlist, track 0 is also
                    // prepared. With the service playing, or paused on this very playlist, nothing
                    // is touched and the flag is still cleared.
                    final boolean currentPlaylistPlaying =
                            playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistPlaying)) {
                        playTrackAt(0);
                    }
                    resumeRefresh = false;
                }
            }

            // Modes are read from shared preferences, not from the service, so the indicators show
            // the last choice the user saved.
            final Playlist.PlaylistMode mode = loadPlaylistMode();
            updateShuffleIndicator(mode);

            final Playlist.RepeatMode repeatMode = loadRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference is kept until onDestroy, which
            // is why playTrackAt can still reach a service that is no longer bound.
            serviceBound = false;
        }
    };

    /**
     * Connects to AudioCacheService. On connect it stores the service and asks it for this
     * screen's cache file. On disconnect it clears the bound flag and pendingCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The cache file name is fixed per screen, so each audio screen keeps its own cache
            // records.
            cacheService.requestCache("Audio203842_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCache = null;
        }
    };

    // Blinks the current time text while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips blinkVisible after applying it. Starting from false, the first tick
            // hides the time text, the second shows it, and so on. Nothing happens until the time
            // view has been looked up.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first blink tick makes the current time invisible.
     */
    private boolean blinkVisible = false;

    /**
     * True between onServiceConnected and onStop or a disconnect. playTrackAt uses it to choose
     * between binding again and just refreshing the seek bar.
     */
    private boolean serviceBound = false;

    /**
     * Set when a bind is started, so onStart does not call bindService a second time while the
     * first connection is still pending. onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;

    /**
     * -1 means no label has been chosen. onCreate picks one once per instance, and both share
     * paths use it as a fallback when there is no track description to share.
     */
    private int listeningLabelId = -1;

    /**
     * Null until the connection callback runs and again after onDestroy. Between unbinding and
     * onDestroy it still points at the last service.
     */
    private AudioService audioService;

    private boolean cacheBound;

    /**
     * Null until bound. Context menu download and delete actions fall back to starting the service
     * by intent when it is null, while cancel needs it bound.
     */
    private AudioCacheService cacheService;

    /**
     * Each receiver field is non-null only between onStart and onStop. The null checks in onStart
     * keep each receiver from being registered twice.
     */
    private AudioServiceReceiver audioStateReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The last text set on the title view. It is kept even when the view is missing so that it can
     * be saved and restored, and the state receiver compares it with the no_track string to decide
     * whether to blank it.
     */
    private String statusText;

    /**
     * Found again by updateSeekBar on every call and set to null in onStop, so a stale view from a
     * stopped screen is never updated.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Looked up lazily. null also works as a signal: playTrackAt and onStop clear it so the next
     * updateSeekBar takes the now-playing text from the service.
     */
    private TextView trackTitleView;

    /**
     * Looked up in onCreate and again lazily in updatePlayPauseButtons. At most one of play and
     * pause is visible at a time.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * A running cache sync task, if any. onStop cancels it and drops the reference so a stopped
     * screen does not wait on its result.
     */
    private Audio203842.CacheSyncTask cacheTask;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem currentItem;
        Intent result = null;

        boolean menuAction;
        final int pos = item.getItemId();
        if (pos != -1) {
        switch (item.getGroupId()) {
            // Set as ringtone
            case 1:
                if (showRingtoneOption) {
                    // Below API 23 canWriteSettings is always true. On newer systems without the
                    // permission, requestWriteSettings sends the user to the system settings
                    // screen with request code 50, and onActivityResult continues with the same
                    // type and position.
                    if (canWriteSettings()) {
                        requestStorageThenSave(1, pos);
                    } else {
                        requestWriteSettings(1, pos);
                    }
                }
                break;

            // Set as notification sound
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStorageThenSave(2, pos);
                    } else {
                        requestWriteSettings(2, pos);
                    }
                }
                break;

            // Set as alarm sound
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStorageThenSave(3, pos);
                    } else {
                        requestWriteSettings(3, pos);
                    }
                }
                break;

            // Share track
            case 4:
                if (showShareOption) {
                    // describeNowPlaying builds title, artist, album, year and possibly the URI.
                    // If that text is empty, the random listening label is used instead, so the
                    // share sheet always gets some text.
                    String shareText = "";
                    if (playlist != null) {
                        currentItem = playlist.getItem(pos);
                        if (currentItem != null) {
                            shareText = describeNowPlaying(currentItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ListeningLabels.getLabel(this, listeningLabelId));
                            }

                            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            result = shareIntent;
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // result stays null when there is no playlist or no item. In that case only
                    // the error toast is shown and no share sheet opens.
                    if (result != null) {
                        startActivity(result);
                    }
                }
                break;

            // Track info
            case 6:
                if (playlist != null) {
                    currentItem = playlist.getItem(pos);
                    if (currentItem != null) {
                        currentItem.source.isLive();
                        // Only the track is stored here. showDialog(3) opens the progress dialog,
                        // and onPrepareDialog for id 3 reads pendingTrack to start the matching
                        // info task.
                        Audio203842.this.pendingTrack = currentItem;
                        showDialog(3);
                    }
                }
                break;

            // Download and play
            case 11:
                if (playlist != null) {
                    currentItem = playlist.getItem(pos);
                    // Downloads are offered only for cacheable tracks that are not live streams.
                    // For other tracks the menu choice does nothing, though it still counts as
                    // handled.
                    if ((currentItem != null) && currentItem.isCacheable() && !currentItem.source.isLive()) {
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // starts the service with the track URI and an autoplay extra set to true,
                        // so the download can be handled even before binding finishes.
                        if (cacheService != null) {
                            cacheService.download(currentItem.uri, false, true);
                        } else {
                            final Intent intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI",
                                    currentItem.uri);
                            intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.AUTOPLAY",
                                    true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Download without playing
            case 12:
                // Same as the case above but with autoplay false in both the direct call and the
                // intent, so the track is only stored.
                if (playlist != null) {
                    currentItem = playlist.getItem(pos);
                    if ((currentItem != null) && currentItem.isCacheable() && !currentItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(currentItem.uri, false, false);
                        } else {
                            final Intent intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI",
                                    currentItem.uri);
                            intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        }
                    }
                }
                break;

            // Cancel download
            case 13:
                // Cancelling has no intent fallback. Without a bound cache service the request is
                // ignored.
                if ((playlist != null) && (cacheService != null)) {
                    currentItem = playlist.getItem(pos);
                    if (currentItem != null) {
                        cacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;

            // Play track
            case 14:
                // Sets the playlist index, hands the playlist to the service and sends a play
                // intent for this position.
                playTrackAt(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Go to track
            case 15:
                // Same steps as the play track entry: select the row and start playing it.
                playTrackAt(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause track
            case 16:
                // Pause only works when the service is on this playlist and the long-pressed row
                // is its current track. Example: pausing row 3 while row 1 plays does nothing.
                if ((audioService != null) && (playlist != null)) {
                    boolean trackOK = false;
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(servicePlaylist)) {
                        if (playlist.isCurrentIndex(pos)) {
                            trackOK = true;
                        }
                    }
                    if (trackOK) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // Pause is sent as a service intent with the service's own action string,
                        // not as a direct method call, so the service handles it the same way as
                        // its other commands.
                        result = new Intent(audioService.getPauseAction(), null, Audio203842.this, audioService.getClass());
                        startService(result);
                    }
                }
                break;

            // Stop track
            case 17:
                // Stop follows the same check as pause: the service must hold this playlist and
                // the row must be its current track.
                if ((audioService != null) && (playlist != null)) {
                    boolean trackOK = false;
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSameAs(servicePlaylist)) {
                        if (playlist.isCurrentIndex(pos)) {
                            trackOK = true;
                        }
                    }
                    if (trackOK) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        result = new Intent(audioService.getStopAction(), null, Audio203842.this, audioService.getClass());
                        startService(result);
                    }
                }
                break;

            // Mark as unplayed
            case 18:
                if ((audioService != null)
                        && (playlist != null)) {
                    boolean reallyStopped = false;
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    // For the track now loaded in the service, playback seeks to 0 and the cached
                    // progress is reset. For any other track only the cached progress is reset,
                    // and only when the cache service is bound. The list is redrawn only when one
                    // of these happened.
                    if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(pos)) {
                        reallyStopped = true;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(pos), 0);
                        }
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(pos), 0);
                        reallyStopped = true;
                    }

                    if (reallyStopped) {
                        final RecyclerView.Adapter rViewAdapter = recyclerView.getAdapter();
                        if (rViewAdapter != null) {
                            rViewAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete downloaded track
            case 19:
                // Deleting works without a bound cache service by starting it with a DELETE intent
                // that carries the track URI.
                if (playlist != null) {
                    currentItem = playlist.getItem(pos);
                    if (currentItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(currentItem.uri);
                        } else {
                            final Intent intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI",
                                    currentItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                // Returns directly, so the menuAction assignment after the switch is skipped for
                // unknown groups.
                return super.onContextItemSelected(item);
        }
            menuAction = true;
        } else {
            menuAction = super.onContextItemSelected(item);
        }

        return menuAction;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuAction = false;
        int itemId;
        Intent result = null;
        itemId= item.getItemId();

        switch (itemId) {
            case com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.id.share: {
                menuAction = true;
                String shareText = "";
                // A service with a track is preferred. Example: now-playing text T and an item
                // whose URI should be shared give the listening_to text for T, a space, and the
                // URI. The no_track placeholder is never shared as a title.
                if ((audioService != null) && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    final AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        if (serviceItem.shouldShareUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += serviceItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    // With no service track, the local playlist's current item is described. A
                    // current index of -1 leaves the text empty, so the fallback label below is
                    // used.
                    final int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        shareText = describeNowPlaying(currentItem);
                    }
                }

                // An empty text falls back to the label picked by listeningLabelId.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ListeningLabels.getLabel(this, listeningLabelId));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }

            case com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.id.stop:
                menuAction = true;

                // Stop is sent only when a service reference exists. Without one, the item is
                // still reported as handled.
                if (audioService != null) {
                    result = new Intent(audioService.getStopAction(), null, Audio203842.this, audioService
                            .getClass());
                    startService(result);
                }
                break;

            case R.id.refresh:
                menuAction = true;
                // The list position is saved before expandPlaylist, because refreshPlaylistView
                // scrolls back to the saved index when the expanded playlist arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                // The menu passes no message, so setPlaylistMode shows no toast. The indicator
                // button passes one.
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries need a playlist. Without one nothing changes and the item is
                // passed on to the base class.
                if (playlist != null) {
                    menuAction = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    menuAction = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    menuAction = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.goto_current_track:
                menuAction = true;
                // Always shows the no-current-track toast and never scrolls the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }

        // The base class is asked only when this method did not claim the item.
        return menuAction || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;

        if (v != null) {
            final int id = v.getId();

            // Check for corresponding button presses
            if (id == com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.id.play) {
                if (audioService != null) {
                    // The service gets this playlist before the play intent. The intent's track
                    // index is the local current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    intent = new Intent(audioService.getPlayAction(), null, Audio203842.this,
                            audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.TRACK_INDEX",
                            index);
                    intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, Audio203842.this, audioService
                            .getClass());
                    startService(intent);
                }
            } else if (id == com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, Audio203842.this, audioService
                            .getClass());
                    startService(intent);
                }
            } else if (id == com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.id.prev) {
                // When the service is not on this playlist, prev only moves the local current
                // index and redraws the list. No audio starts.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, Audio203842.this, audioService
                            .getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView
                                    .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.id.next) {
                // As with prev: next moves the service when it plays this playlist, otherwise it
                // only advances the local index for a manual reason.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, Audio203842.this, audioService
                            .getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView
                                    .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.id.indicator_shuffle) {
                // Toggles between two states: SEQUENTIAL becomes SHUFFLE, and any other mode
                // becomes SEQUENTIAL.
                Playlist.PlaylistMode shuffleMode = loadPlaylistMode();
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    shuffleMode = Playlist.PlaylistMode.SHUFFLE;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast that names
                // the new mode each time.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // Show the audio context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        AudioItem currentItem;

        if ((playlist != null) && playlist.isValidIndex(position)) {
            currentItem = playlist.getItem(position);
            // The track info entry needs a real item. Without one only a generic header title is
            // set.
            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when isCellularAvailable() is true, matching the check
            // in setRingtoneOfType.
            if (showRingtoneOption && isCellularAvailable()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same resource title is used for the toolbar in onCreate.
        return getString(R.string.Audio203842_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The base activity gets parent class names from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    requestStorageThenSave(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        // Always forwarded, so the base class still sees results for its own request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Only defers to the base class.
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio203842_activity_title);

        final ViewStub stub = (ViewStub) findViewById(com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.id.music_controls);
        if (stub != null) {
            // setInflatedId(View.NO_ID) keeps the layout's own root id. The findViewById
            // calls below for play, pause and the other buttons depend on the stub being inflated
            // first.
            stub.setLayoutResource(com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // The inflated controls must exist before the button lookups below, since those ids
            // live in the stub's layout.
            final View musicControls = stub.inflate();

            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton) findViewById(com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get the Recycler View
        recyclerView = (RecyclerView) findViewById(com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes will not change its own
        // size, so it can skip some layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // listeningLabelId is chosen once per instance. -1 means not chosen yet.
        if (listeningLabelId == -1) {
            listeningLabelId = ListeningLabels.pickLabelId(this);
        }

        // True when a track info dialog was open or an info fetch was running when the activity
        // was saved. In that case the playlist is requested with a max age of 0 instead of 24
        // hours.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore from saved instance state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores the stream URL that last failed, so a recreated screen still skips fetching
            // it.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pendingTrack lets onPrepareDialog for dialog 3 restart the fetch for that
            // track after recreation.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (pendingTrack != null) || showingTrackInfo;

            // Track info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Get the header status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // Action state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // True only for a fresh start. Whichever of the service connection and refreshPlaylistView
        // first has both a playlist and a service uses it and then clears it.
        resumeRefresh = savedInstanceState == null;

        // Load the playlist unless the playlist manager is already busy with it
        if (!Audio203842_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.array.Audio203842_track_types,
                    com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.array.Audio203842_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours, passed as the max age of the saved playlist to the
                // manager's load request. Restoring track info passes 0 instead.
                loadPlaylistWithMaxAge((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built at once from the resource arrays.
                // audioService is still null at this point because binding starts in onStart, so
                // preparing the first track is left to the connection callback through
                // resumeRefresh.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio203842/playlist_679366_672437_203842";
                builder = builder.fromResources(this,
                    com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.array.Audio203842_track_files,
                    com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.array.Audio203842_track_titles,
                    com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.array.Audio203842_track_descriptions,
                    com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.array.Audio203842_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.loadPlaylistMode();
                builder.repeatMode = this.loadRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }

        } else {
            // With the manager already busy on a fresh start, the flags are still computed so the
            // refresh item shows in the menu.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.array.Audio203842_track_types,
                        com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.array.Audio203842_track_files);
            }

            // While the manager expands the playlist, the refresh progress is requested. If the
            // menu does not exist yet, startProgressWhenReady replays the request later.
            if (Audio203842_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen change the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout container = (LinearLayout) findViewById(com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.id.contentAdLayout);
        AdManager.loadAd(this, container);

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the foreground colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Track info
            case 2:
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing the info dialog clears showingTrackInfo, so the saved state will
                        // not reopen it after recreation.
                        showingTrackInfo = false;
                    }
                };

                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                dialog = new android.app.AlertDialog.Builder(this).setTitle(null).setView(trackInfoView).setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener).create();
                break;

            // Getting track info
            case 3:
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                final DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running info task and forgets
                        // the track. The dialog is then removed so a later request builds a new
                        // one. Nothing is removed when no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;

                            removeDialog(3);
                        }
                    }
                };
                progress.setOnCancelListener(progressCancelListener);
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is only kept while needRefresh is true. The stored request makes the
        // progress appear once the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        audioService = null;
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Dialog 2 is only filled while showingTrackInfo is set. Each section shows its
            // heading, line and text when its value is not empty and hides all three otherwise.
            // The title is always shown, with a fallback string.
            if (showingTrackInfo && (trackInfoView != null)) {
                View view = null;

                TextView titleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out.
                        // trackInfoScrollY is 0 for a newly opened dialog and the saved value
                        // after recreation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Restore the saved scroll position
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem track = pendingTrack;
            if (track != null) {
                // Live streams get server status info. Non-live tracks get file tags instead.
                if (track.source.isLive()) {
                    // A URL that last failed is not fetched again. The dialog opens at once with
                    // an empty result, so only the title and description show.
                    if (!isNewHtml(track.uri)) {
                        showTrackInfoDialog(track, TrackResult.empty());
                    } else {
                        pendingTrack = track;
                        final Fetcher.Listener callback = new Fetcher.Listener() {
                            @Override
                            public void onStreamInfo(TrackResult info) {
                                if (info != null) {
                                    showTrackInfoDialog(track, info);
                                } else {
                                    showTrackInfoDialog(track, TrackResult.empty());
                                }
                            }
                            // Status codes -1 and -3 record the URL as the last failure. The next
                            // info request for it then skips the network fetch.
                            @Override public void onStatus(String url, int code) { if (code == -1 || code == -3) lastBadHtml = url; }
                        };

                        final Fetcher fetcher = new Fetcher(callback);
                        trackInfoTask = fetcher;
                        // Kept in trackInfoTask so the progress dialog's cancel listener and
                        // onDestroy can cancel it.
                        fetcher.execute(new String[]{ track.uri });
                    }
                } else {
                    pendingTrack = track;
                    // The tag callback stores the tags and then passes an empty TrackResult.
                    // fillTrackInfo therefore uses the item title, an empty status block and the
                    // tag fields.
                    final TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTags = info;
                            showTrackInfoDialog(track, TrackResult.empty());
                        }
                    };

                    if (track.isAsset()) {
                        final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String resourceName = track.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // Assets live under the playlist folder when one is set. Example:
                            // folder "a" and uri "b.mp3" open "a/b.mp3".
                            if ((folder != null) && !"".equals(folder)) {
                                resourceName = folder + "/" + resourceName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(resourceName) });
                        } catch (final IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        showTrackInfoDialog(track, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        final StreamTrackInfoTask streamTask = new StreamTrackInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{ track.uri });
                    }
                }
            } else {
                // With no pending track, for example when a fetch was cancelled, the progress
                // dialog is removed on a later handler turn instead of inside this prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem menuItem = null;
                final Playlist.PlaylistMode shuffleMode = loadPlaylistMode();
                if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
                    menuItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    menuItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem menuItem = null;
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    // Any unexpected repeat mode checks the OFF entry, matching the default branch
                    // of updateRepeatIndicator.
                    default:
                        menuItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        menuItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        menuItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;
                }

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset these flags since we're coming out of the permission request
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio203842_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        // Save track information
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise the key
        // is not written and onCreate reads it back as 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Action state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the header status text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            final Intent intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.PLAYER_TYPE",
                    0);
            // BIND_AUTO_CREATE creates the service if needed. The START action and player type
            // extra travel with the bind intent.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service; cacheConnection then requests this screen's cache
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Listens for state, now-playing text, position, track change and error broadcasts.
        // AudioServiceReceiver acts on them only when the service is on this playlist.
        if (audioStateReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter(
                    "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioStateReceiver = new AudioServiceReceiver();
            if (audioStateReceiver != null) {
                this.registerReceiver(audioStateReceiver, audioFilter);
            }
        }

        // Listens for the ringtone service's success and error broadcasts.
        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        // Listens for loaded, not loaded, saved, expanded and error broadcasts from the playlist
        // manager. These are how an expandable playlist reaches this screen.
        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter(
                    "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203842.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203842.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203842.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Unbind from the service to avoid leaking the connection.
     */
    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding it. It
        // then cancels cache sync, unbinds both services, unregisters receivers, forgets cached
        // views and hides refresh progress.
        super.onStop();

        if (playlistExpandable && !Audio203842_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unbind audio cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioStateReceiver != null) {
            this.unregisterReceiver(audioStateReceiver);
            audioStateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these forces fresh lookups after the next start. A null title view also makes
        // updateSeekBar take the status text from the service.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    // Called when the user clicks on one of the track rows
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    private void applyThemeColors(int newColor) {
        // newColor -1 means: take customColor from the toolbar theme's foreground colour, or keep
        // the current value when no theme attribute exists. tintColor is the theme's inactive
        // version of customColor. Play, pause, prev, next and the time and title texts use
        // customColor. Shuffle and repeat start with tintColor until their indicators recolour
        // them by mode.
        ImageView imageView = null;
        TextView textView = null;

        int themeResId = 0;

        // -1 means: take the color from the toolbar theme
        if (newColor == -1) {
            themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.customColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, themeResId));
            }
        } else {
            this.customColor = newColor;
        }
        this.tintColor = this.customColor;
        themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.tintColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeResId), this.customColor);
        }

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(customColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(customColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the text color for the track title.
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.customColor);
        }

        // Set the text color for the seek bar's current position indicator.
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.customColor);
        }

        // Configure the track navigation buttons.
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(customColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(customColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the text color for the total duration indicator.
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.customColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A backgroundColor of -1 leaves the controls' background unchanged. The colours are still
        // reapplied from textColor.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver for the set ringtone broadcast
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone outcomes are received and ignored, so success or failure shows nothing
            // on this screen.
            final String action = intent.getAction();

            if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Receiver for the playlist manager broadcast
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies playlist manager results. LOADED and EXPANDED replace the playlist with the
            // manager's current one, sync it to the service and redraw. NOT_LOADED starts an
            // expansion. An ERROR status of ERROR_EXPANDING hides the refresh progress.
            final String action = intent.getAction();

            if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203842.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The decision to sync is made against the old playlist, before the field is
                // replaced. It is true when the service has no playlist or is playing this one.
                final Playlist currentPlaylist = playlist;
                // Only hand the new playlist to the service if it has none or uses ours
                boolean syncService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist()
                                .isSameAs(currentPlaylist));
                // Modes saved in preferences override whatever modes the loaded playlist carried.
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.PlaylistMode playlistMode = loadPlaylistMode();
                Playlist newPlaylist = Audio203842_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Carries the service's current track and player state into the new list
                    // before the adapter shows it, so the playing row stays marked.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Save the playlist so it can be restored later
                    savePlaylist();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Refreshes the bar for the new playlist instance. A paused service restarts
                    // the blink, since this screen may have missed the Paused broadcast while the
                    // playlist was missing.
                    updateSeekBar();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is built again by expansion,
                // which also shows refresh progress.
                expandPlaylist();
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203842.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final Playlist currentPlaylist = playlist;
                boolean syncService = (audioService != null)
                        &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist()
                                .isSameAs(currentPlaylist));
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.PlaylistMode playlistMode = loadPlaylistMode();
                Playlist newPlaylist = Audio203842_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden after any EXPANDED broadcast, even one with no playlist
                // available.
                hideRefreshAction();
            } else if (!"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203842.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203842.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String message = intent
                        .getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // Enum.valueOf throws for a status name that is not part of PlaylistStatus.
                    final PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Currently do nothing
        }
    }

    // Updates the seek bar and the current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs once and posts itself again 1000 ms later only while the service is playing.
            // Pausing or stopping ends the chain, and updateSeekBar starts it again. A position of
            // -1 shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Example: title T, artist A, no album, year Y gives "T (A, Y)". Only an album gives "T (B)".
     * With shouldShareUri a space and the URI are added. No title falls back to the URI, then to
     * empty. The result is always wrapped in the listening_to string.
     */
    private String describeNowPlaying(final AudioItem currentTrack) {
        String description = "";

        if (currentTrack != null) {
            final String title = currentTrack.title;
            if ((title != null) && (title.length() > 0)) {
                // Title followed by "(artist, album, year)" for the parts present
                boolean artistOK = ((currentTrack.artist != null) && (currentTrack.artist
                        .length() > 0));
                boolean albumOK = ((currentTrack.album != null) && (currentTrack.album
                        .length() > 0));
                boolean yearOK = ((currentTrack.year != null) && (currentTrack.year
                        .length() > 0));
                description = title;
                if (artistOK || albumOK || yearOK) {
                    description += " (";

                    if (artistOK) {
                        description += currentTrack.artist;

                        if (albumOK) {
                            description += ", " + currentTrack.album;
                        }

                        if (yearOK) {
                            description += ", " + currentTrack.year;
                        }
                    } else if (albumOK) {
                        description += currentTrack.album;

                        if (yearOK) {
                            description += ", " + currentTrack.year;
                        }
                    } else if (yearOK) {
                        description += currentTrack.year;
                    }

                    description += ")";
                }

                if (currentTrack.shouldShareUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += currentTrack.uri;
                }
            } else if ((currentTrack.uri != null) && (currentTrack.uri.length() > 0)) {
                description = currentTrack.uri;
            } else {
                description = "";
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Modify-system-settings permission exists only from API 23. Older versions report true.
     */
    private boolean canWriteSettings() {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Reports cellular as available when the phone type is anything but NONE, or when no
     * TelephonyManager is returned. The ringtone menu entry and setRingtoneOfType both depend on
     * it.
     */
    private boolean isCellularAvailable() {
        boolean available = false;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            available = true;
        }
        return available;
    }

    /**
     * Collapses the refresh progress and drops any pending request, so a later menu creation will
     * not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    // Show the refresh progress now, or as soon as the menu item exists
    private void showRefreshAction() {
        // With the menu item present, progress starts now. Otherwise the request is kept for
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Re-finds the bar on every call. It is enabled only when the service is on this playlist.
     * With a track loaded, the maximum, position, total time and status are set and the progress
     * updater starts while playing. The change listener and play or pause buttons are refreshed
     * too.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the duration, in the same units as getPosition and
                    // TimeFormatter.format, so progress and max line up.
                    seekBar.setMax(audioService.getDuration());
                    // The status text comes from the service only when the title view was cleared,
                    // by playTrackAt or onStop, so a newer broadcast text is not overwritten.
                    if (trackTitleView == null) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    final int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a track, progress goes back to 0 and the previous maximum is kept.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service is on this playlist.
                        // The time text follows the thumb either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                    }
                });
                // Shows pause while the service is playing this playlist, and play otherwise.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and colours it active. SEQUENTIAL and any other mode reset
     * the shuffle icon and use the inactive tint.
     */
    private void updateShuffleIndicator(final Playlist.PlaylistMode mode) {
        final ImageButton button = (ImageButton) findViewById(com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(this.customColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the local and service playlists. On SHUFFLE the local list is shuffled. The
     * service's list is shuffled only when its order differs from the local one or there is no
     * local list, so a shared instance is not shuffled twice. The mode is then saved to
     * preferences and the message, if any, shown as a toast.
     */
    private void setPlaylistMode(final Playlist.PlaylistMode mode, final String message) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences prefs = getSharedPreferences("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored by enum name. loadPlaylistMode reads it back with valueOf, so renaming an
                // enum constant would make old values fail to load.
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a loadPlaylistMode call right after this sees
                // the new value.
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF and any unknown mode show the repeat icon in the inactive tint. ONE_TRACK shows the
     * repeat-one icon in the active colour, and ALL_TRACKS shows the repeat icon in the active
     * colour.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        final ImageView view = (ImageView) findViewById(com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                default:
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.customColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.customColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service first, then the local playlist. It updates the indicator,
     * saves the enum name under REPEAT_MODE, and shows a toast only when a message is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getSharedPreferences("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Back or
     * outside touches go to the cancel listener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Asks for storage permission if needed, then sets the track as ringtone, notification or alarm
    private void requestStorageThenSave(int requestType, int trackIndex) {
        // Stored before asking, because the permission result arrives later in
        // onRequestPermissionsResult, which reads pendingTrackIndex. The request code is the
        // requestType itself.
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, the user first sees a confirm dialog.
            // Only OK sends the system permission request, and cancel or back clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio203842.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // With storage permission already granted, the track is set at once and the pending
            // values are cleared. An unknown type does nothing.
            switch (requestType) {
                case 1:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    // Sends the user to the system screen that grants permission to modify settings
    private void requestWriteSettings(int requestType, int trackIndex) {
        // Stored for onActivityResult, which resumes the request when the settings screen returns
        // with request code 50 and the permission granted.
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page where the user can let this package modify system
                        // settings, identified by its package URI.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Passes a track to SetRingtoneService only when external storage is mounted, the playlist and
     * index are valid, the track is not live, and for TYPE_RINGTONE a cellular radio is reported.
     * Each failed check shows its own toast. The result comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtoneOfType(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot be set. TYPE_RINGTONE is also refused when
                    // isCellularAvailable() is false.
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isCellularAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder and the ringtone type,
                        // which is everything it needs to find the file and apply it.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * At most one button is visible. Example: canPause true while the service plays another
     * playlist still shows play, because activePause also needs this playlist in the service.
     */
    private void updatePlayPauseButtons(final boolean canPause) {
        final boolean activePause = canPause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.id.play);

        }

        if (playButton != null) {
            if (activePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.id.pause);
        }

        if (pauseButton != null) {
            if (activePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the view up on first use and then keeps it. A missing view makes the call a no-op.
     */
    private void setTotalTimeText(String totalTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(totalTime);
        }
    }

    // Helper method to start playback of a track by index
    private void playTrackAt(int position) {
        // The local index is set before the adapter lookup. Without an adapter or a service
        // nothing else happens. Otherwise the service gets this playlist at position 0 with
        // autoplay off, and a play intent with the track index.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                final Intent intent =
                        new Intent(audioService.getPlayAction(), null, Audio203842.this, audioService
                                .getClass());
                intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.TRACK_INDEX",
                        position);

                startService(intent);
                // Clearing the title view makes the next updateSeekBar fetch the now-playing text
                // for the new track.
                trackTitleView = null;

                // Reaching here without a binding means the service reference survived an unbind.
                // The play intent is reused to bind again. When already bound, the seek bar is
                // refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Looks the view up lazily. The blink timer and the Stopped, Preparing and Playing states also
     * use this field.
     */
    private void setCurrentTimeText(String currentTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(currentTime);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display names for error toasts. Any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE :
                result = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION :
                result = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM :
                result = getString(R.string.alarm_sound);
                break;

            default :
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * statusText is updated even when no title view exists, so the value can still be saved and
     * compared by the state receiver.
     */
    private void setStatusText(final String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Gives the manager a new empty playlist with this screen's path, modes and owner, then asks
     * it to expand from the resource arrays into the named JSON file and save afterwards. The
     * result comes back as a PLAYLIST_EXPANDED broadcast, and refresh progress shows until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203842.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio203842_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio203842/playlist_679366_672437_203842";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadPlaylistMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio203842_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILES_RES_ID",
                com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.array.Audio203842_track_files);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TITLES_RES_ID",
                com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.array.Audio203842_track_titles);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.array.Audio203842_track_descriptions);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.R.array.Audio203842_track_types);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME",
                "Audio203842_playlist.json");
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time, passing this activity for all three roles, and later
     * only swaps its playlist. It then scrolls to the list index saved by savePosition, 0 if none.
     * On a fresh start it may prepare track 0, as the connection callback does.
     */
    private void refreshPlaylistView() {
        final RecyclerView.Adapter adapter;

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio203842);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(playlist);
                }
            }

            final SharedPreferences savedPosition = getPreferences(MODE_PRIVATE);
            if (savedPosition != null) {
                final int position = savedPosition.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            // On a fresh start, prepare the first track unless the service is busy with this playlist
            if (resumeRefresh && (playlist != null) && (audioService != null)) {
                final boolean currentPlaylistPlaying =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistPlaying)) {
                    playTrackAt(0);
                }
                resumeRefresh = false;
            }
        }
    }

    // Carries the service's current track and state over to the newly loaded playlist
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service is at index 2 but its item there is not the service's
                    // current item, and that item sits at index 4 in the new list, so index 4 is
                    // used. If it is found neither by item nor by URI, the index stays -1 and the
                    // new list's index is left as it was.
                    int audioIndex = servicePlaylist.getCurrentIndex();
                    if ((audioIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(audioIndex), audioService.getCurrentItem())) {
                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            audioIndex = newPlaylist.indexOf(audioItem);
                            if (audioIndex == -1) {
                                audioIndex = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            audioIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(audioIndex)) {
                        newPlaylist.setCurrentIndex(audioIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reads the repeat mode saved under REPEAT_MODE, defaulting to OFF. valueOf throws if a stored
     * name is not a RepeatMode constant. The playlist, service and OFF fallbacks are used only
     * when mode is still null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        final SharedPreferences prefs = getSharedPreferences("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same pattern as loadRepeatMode, for PLAYLIST_MODE with a SEQUENTIAL default.
     */
    private Playlist.PlaylistMode loadPlaylistMode() {
        Playlist.PlaylistMode mode = null;

        final SharedPreferences prefs = getSharedPreferences("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioActivity",
                MODE_PRIVATE);
        if (prefs != null) {
            mode =
                    Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                            Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    // Remember the list position, player state and current track
    private void savePosition() {
        // Example: with no row fully visible, findFirstCompletelyVisibleItemPosition returns
        // NO_POSITION (-1), so 0 is saved. These values go to this activity's own preferences
        // file, not the shared AudioActivity one.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // Add the playback state for the playlist.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                    }

                    // Add current track index (may be -1).
                    if (playlist != null) {
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only compares playlists, so it is true even while the service is stopped or paused on this
     * playlist. Most controls use it to decide whether to act on the service or only on the local
     * list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean audioReady =
                ((audioService != null) && (playlist != null) && playlist
                        .isSameAs(audioService.getPlaylist())
                );
        return audioReady;
    }

    /**
     * Example: with lastBadHtml "u", isNewHtml("u") is false and isNewHtml("v") is true. A null
     * URL always counts as not new.
     */
    private boolean isNewHtml(final String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Clears the task and pending track at once, so a later cancel or save sees no fetch running.
     * The dialog swap is posted so it runs on the handler's thread after the current callback. It
     * removes the progress dialog, fills the fields, resets the scroll to the top and shows dialog
     * 2.
     */
    private void showTrackInfoDialog(final AudioItem track, final TrackResult info) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * A real TrackResult, checked by reference against TrackResult.empty(), adds the song title
     * under the track title and builds the status block. Example: item title T and song S give T,
     * two line separators, then S. Otherwise only the item title is used and the status block is
     * emptied.
     */
    private void fillTrackInfo(final AudioItem item, final TrackResult info) {
        if ((info != null) && (info != TrackResult.empty())) {
            final String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(info.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year come from the tags a tag task read; without them they are
        // cleared, so those sections stay hidden in the dialog.
        trackInfoArtist = trackInfoTags != null ? trackInfoTags.artist : "";
        trackInfoAlbum = trackInfoTags != null ? trackInfoTags.album : "";
        trackInfoYear = trackInfoTags != null ? trackInfoTags.year : "";
        trackInfoTags = null;
        trackInfoDescription = item.description;
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager to load this screen's saved playlist file, passing the max age. The answer
     * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        final Intent intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203842.PlaylistManager.action.LOAD",
                null, this, Audio203842_PlaylistManager.class);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME",
                "Audio203842_playlist.json");
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The manager's current playlist must be set before the SAVE intent, since the intent carries
     * only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203842.PlaylistManager.action.SAVE",
                null, this, Audio203842_PlaylistManager.class);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME",
                "Audio203842_playlist.json");
        Audio203842_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Receiver for the audio service broadcasts about playback state, position,
     * now playing text and errors.
     */
    public class AudioServiceReceiver extends  BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is on this playlist, so another
            // screen's playback does not change these controls.
            final String action = intent.getAction();

            // Only worry about changes of state if user selected this playlist
            if (isPlayingThisPlaylist()) {
                if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateString =
                            intent
                                    .getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.STATE");
                    intent.getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.PLAYER_TYPE",
                            0);
                    // Enum.valueOf throws when the state extra is missing or not a PlaybackState
                    // name.
                    final AudioService.PlaybackState state =
                            AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        case Stopped :
                            // Stopped resets progress and time to 0:00, shows play, stops blinking
                            // with the time visible, and blanks the status unless it already shows
                            // the no_track text.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkHelper != null) {
                                if (currentTimeView != null) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if ((statusText != null)
                                    && !statusText
                                    .equals(getString(R.string.no_track))) {
                                setStatusText("");
                            }
                            break;

                        case Preparing :
                            // Preparing shows the service's now-playing text and the pause button,
                            // and resets progress and time until playback starts.
                            if (audioService != null) {
                                setStatusText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinkHelper != null) {
                                if (currentTimeView != null) {
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing :
                            // Playing goes through updateSeekBar, which sets the maximum from the
                            // new duration and starts the once-a-second updater.
                            updateSeekBar();

                            updatePlayPauseButtons(true);
                            if (blinkHelper != null) {
                                if (currentTimeView != null) {
                                    // Make the time text visible
                                    blinkHelper.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        case Paused :
                            // Paused shows play and starts the blinking time text. It is stopped
                            // again by the next Stopped, Preparing or Playing broadcast.
                            updatePlayPauseButtons(false);

                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;

                        default :
                            break;
                    }

                    // After any state change the list is redrawn so row state follows the service.
                    final RecyclerView.Adapter adapter =
                        recyclerView.getAdapter();
                        if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.POSITION_CHANGED"
                        .equals(action)) {
                    // Position broadcasts move the bar and time text without waiting for the next
                    // updater tick.
                    if (seekBar != null) {
                        final int currentPosition =
                                intent
                                        .getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(action)) {
                    String nowPlaying =
                            intent
                                    .getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no_track string. Example: a non-empty text while
                    // the service is stopped and the status is not no_track becomes an empty title
                    // instead.
                    if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                        nowPlaying = getString(R.string.no_track);
                    } else if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null)
                                && !statusText
                                .equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                    setStatusText(nowPlaying);

                }
                else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.TRACK_CHANGED"
                        .equals(action)) {
                    // Nothing to do
                }
                else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.ERROR".equals(action)) {
                    final String message =
                            intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.ERROR_MESSAGE");
                    // Service error messages replace the title text. A missing message leaves it
                    // unchanged.
                    if (message != null) {
                        setStatusText(message);
                    }
                }
            }
        }
    }

    /**
     * AsyncTask to sync the cached files with the current playlist in the
     * background
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * doInBackground reads the playlist and both services through this reference.
         */
        Audio203842 activity;

        @Override
        protected Boolean doInBackground(final Void... dummy) {
            // In the background, makes cache records agree with the playlist and playback.
            // Downloaded flags are cleared for files that cannot be used, queued tracks are
            // downloaded when allowed, and playing or streaming marks move to the track the
            // service is on. It returns whether any record changed.
            boolean changed = false;
            if ((activity.playlist != null)
                    && (activity.cacheService != null)) {
                // Both network permissions are read once per run, so a change during the loop only
                // takes effect on the next run.
                boolean externalSyncAllowed = NetworkUtils.isExternalSyncAllowed();
                boolean allowAutoDownload = NetworkUtils.isAutoDownloadAllowed();

                if (activity.audioService != null) {
                    final int size = activity.playlist.size();

                    boolean audioReady =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item is used, so no track
                    // matches as the current file.
                    AudioItem currentTrack =
                            audioReady ? activity.audioService.getCurrentItem() :
                                    AudioItem.empty();

                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String filename = track.uri;
                            final boolean currentFile = track.matches(currentTrack);
                            if (activity.cacheService.contains(filename)) {
                                final CacheItem item =
                                        activity.cacheService.getItem(filename);
                                // A downloaded record counts only if external sync is allowed and
                                // the cached file exists. Otherwise the downloaded flag is cleared
                                // and the change is reported.
                                if (item.downloaded) {
                                    // A downloaded file is only usable if the network is allowed and the file exists
                                    final boolean canUseFile =
                                            (externalSyncAllowed
                                                    && (activity.cacheService != null)
                                                    && (filename != null)
                                                    && (filename.length() > 0)
                                                    && new File(
                                                    activity.cacheService
                                                            .getPath(filename)).exists());
                                    if (!canUseFile) {
                                        activity.cacheService.setDownloaded(filename, false);
                                        changed = true;
                                    }
                                }
                                final CacheItem.CacheState status = item.state;
                                // Queued records start downloading only when auto download is
                                // allowed, and only for cacheable tracks that are not live.
                                if (allowAutoDownload && (status == CacheItem.CacheState.QUEUED)) {
                                    if (track.isCacheable()
                                            && !track.source.isLive()) {
                                        activity.cacheService.download(track.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING)
                                        || (status == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING record is set to STOPPED unless it is
                                    // the track the service is on for this playlist.
                                    if (!audioReady || !currentFile) {
                                        activity.cacheService.setStatus(filename,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            // Any other service state leaves it unchanged.
                            if (audioReady && currentFile) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(filename,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(filename,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(filename,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded files are checked. Playback
                    // states are left as they are.
                    final int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); ++i) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String filename = track.uri;
                            if (activity.cacheService.contains(filename)) {
                                final CacheItem item =
                                        activity.cacheService.getItem(filename);
                                if (item.downloaded) {
                                    final boolean canUseFile =
                                            (externalSyncAllowed
                                                    && (activity.cacheService != null)
                                                    && (filename != null)
                                                    && (filename.length() > 0)
                                                    && new File(
                                                    activity.cacheService
                                                            .getPath(filename)).exists());
                                    if (!canUseFile) {
                                        activity.cacheService.setDownloaded(filename, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // The flag reaches onPostExecute, which uses it to decide whether the list needs
            // redrawing.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Boolean changed) {
            // Redraws the list only for a run that finished without cancellation and changed
            // something, and only while the list view exists.
            if (!isCancelled() && changed.booleanValue()
                    && (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
