/*
 * Runs an audio-playlist screen that hands its Playlist to a bound AudioService and mirrors
 * playback in a control bar, a seek bar and a list. The playlist is built from resource arrays or
 * comes from Audio203844_PlaylistManager. That manager takes LOAD, EXPAND and SAVE intents, shares
 * data through its static current playlist and answers by broadcast. onStart binds the player and
 * cache services and registers three receivers, and onStop undoes each. Context-menu actions set
 * sounds after permission steps, share tracks, fetch track info in background tasks or drive the
 * cache service. Shuffle and repeat modes live in shared preferences and are copied onto both the
 * local and the service playlist.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.Manifest;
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Audio203844 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.OnTrackClickListener,
               PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable asks
     * it about the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Index of the fallback share label. -1 means none has been chosen yet, and onCreate picks it
     * once through ListeningLabels.pickLabelId. Share actions use it when no track text can be
     * built.
     */
    int listeningLabelIndex = -1;
    /**
     * True while the track-info dialog (id 2) should be on screen. It is set just before
     * showDialog(2) and cleared by the dialog's OK button or by cancel. It is saved in the
     * instance state so onCreate can tell that a fetch or a dialog was in progress.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are written right before showDialog(2) and read by onPrepareDialog for
     * id 2. A null or empty value hides that section's heading, line view and text. They are saved
     * and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Tags handed over by the TrackInfoListener callback. showTrackInfo copies the value to a
     * local and sets the field back to null, so each result is used once.
     */
    TrackInfo trackInfoTags;
    /**
     * Multi-line stream statistics text built in showTrackInfo; it is empty for items with no
     * stream data, which hides its section.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set only from onToolbarSwatchReady when the text color is not white, and then used as the
     * control bar's background color.
     */
    private int toolbarColor;
    /**
     * View inflated by onCreateDialog(2). onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position. It stays null until the dialog is first created.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area. It is restored from the bundle and applied after
     * layout by a posted scrollTo, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null means a fetch is wanted or running.
     * onPrepareDialog for id 3 reads it to start the fetch, and the completion and cancel paths
     * set it back to null. onSaveInstanceState stores it only when it is non-null.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info task. The progress dialog's cancel listener and onDestroy call cancel(true)
     * on it, and the completion callbacks drop the reference.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Last URL that the Fetcher reported with status code -1 or -3; isNewHtml uses it to skip a
     * repeat fetch for that same URL. Declared volatile, so a write made from the listener's
     * onStatus is visible to whichever thread reads it next.
     */
    volatile String lastBad7Html;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index of a sound request that
     * is waiting on a permission step. -1 in both means nothing is pending. They outlive the
     * dialogs and system screens in between and are reset after each outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Service instance taken from the binder in playerConnection. It is null before the first
     * connection and after onDestroy. onServiceDisconnected does not clear it, and callers
     * throughout test this field for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SeekBar seekBar;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * serviceBound is true between a connection callback and onStop or a disconnect. bindRequested
     * blocks a second bindService while one is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioCacheService cacheService;
    /**
     * Background cache reconciliation task; onStop cancels it with interruption allowed and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheStore cacheLoader;
    /**
     * These four flags decide which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on them; all start true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareMenuVisible = true;
    /**
     * Phase of the paused-time blink; each tick applies it and then inverts it.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity on the main thread. Runnables that task callbacks post
     * here therefore run on the UI thread, where the dialogs and the screen's fields are changed.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the toast
     * already in use instead of creating another.
     */
    private Toast toast = null;
    /**
     * White with the top byte masked: 0xffffffff & 0xdfffffff = 0xdfffffff, which is alpha 0xdf
     * (223 of 255) over full white. applyToolbarColor overwrites both colors during onCreate.
     */
    private int accentColor = Color.WHITE & 0xdfffffff;
    private int tintColor = Color.WHITE & 0xdfffffff;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when Playlist.isExpandable accepts the resource arrays. The playlist then comes from
     * the manager service and is saved on stop; otherwise onCreate builds it directly. It is kept
     * across recreation.
     */
    private boolean playlistExpandable;
    private boolean pendingRefresh;
    /**
     * The refresh action item, or null when the menu is not built yet or has no refresh entry.
     * While it is null, startRefreshAnimation falls back to setting startProgressWhenReady.
     */
    private MenuItem refreshItem;
    /**
     * Deferred request to show refresh progress. onCreateOptionsMenu honours it once refreshItem
     * exists, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; it is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean retaining;
    private int displayRotation = -1;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved and
     * restored, and the Stopped handling compares it with the no-track string.
     */
    private String statusText;

    /**
     * Connection to AudioService; it is bound from onStart or playTrack and unbound in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is expected to be a ServiceBinder, and its serviceRef yields the service
            // object that the activity then calls directly.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;
            // Seek bar and buttons are synced before the playlist handoff, so the controls reflect
            // whatever the service is already doing.
            updateSeekBar();

            // A service that is already paused when the screen connects gets the same blinking
            // time display as a live Paused broadcast would give.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) blinkController.start();
            }

            // Three cases. A service with no tracks takes this playlist without autoplay. A
            // service holding an equal playlist keeps its list: the activity and adapter adopt
            // that instance, so both share one current index and order. A service holding a
            // different list is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist asPlaylist = audioService.getPlaylist();
                if ((asPlaylist == null) || (asPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(asPlaylist)) {
                        playlist = asPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(asPlaylist);
                    }
                }
                // pendingRefresh is only true on a fresh start, when onCreate had no saved state.
                // It is cleared once checked so a restore never restarts playback. Whichever runs
                // first with both a playlist and a bound service consumes it, under the same rule:
                // this callback or refreshPlaylistView.
                if (pendingRefresh) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    // Example: a service paused on another screen's list gives isPlaying false, so
                    // track 0 starts here. A service paused on this same list stays paused for the
                    // user to resume. A service that is playing anything is left untouched.
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }
            // Icons are taken from the stored preferences rather than from the service, so they
            // match what the menus show.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Same binder pattern as the player connection, yielding the cache service object.
            cacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;
            // Asks the service for the cache stored under this screen's own file name as soon as
            // the connection exists.
            cacheService.requestCache("Audio203844_cache.dat");
        }
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheLoader is dropped together with the connection.
            cacheLoader = null;
        }
    };

    // Toggles the current time view on and off while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Starting from blinkVisible false, the first tick hides the time and later ticks
        // alternate between shown and hidden. Callers that stop the blink set the view back to
        // VISIBLE themselves, because the last tick may have left it hidden.
        public void run() {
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
     * Self-rescheduling one-second tick started by updateSeekBar. It posts itself again only while
     * the service reports playing, so a pause or stop ends the chain without an explicit removal.
     * A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text in the form "title (artist, album, year)", listing only the non-empty
     * parts joined by ", ". Example: title "Song", no artist, album "Live", year "1999" gives
     * "Song (Live, 1999)"; with only a year it gives "Song (1999)". Without a title the bare uri
     * is used, and a null item gives an empty label. The label is always wrapped by the
     * listening_to format string.
     */
    private String getListeningText(AudioItem audioItem) {
        String url = null;
        String labelString = "";

        if (audioItem != null) {
            labelString = audioItem.title;
            if ((labelString != null) && (labelString.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    labelString += " (";
                    if (hasArtist) {
                        labelString += artist;
                        if (hasAlbum) labelString += ", " + album;
                        if (hasYear) labelString += ", " + year;
                    } else {
                        if (hasAlbum) {
                            labelString += album;
                            if (hasYear) labelString += ", " + year;
                        } else {
                            if (hasYear) labelString += year;
                        }
                    }
                    labelString += ")";
                }
                // The uri is appended after a space only in the titled branch, because the
                // untitled branch already uses the uri as the whole label.
                if (audioItem.shouldShareUri()) {
                    if (labelString.length() > 0) labelString += " ";
                    labelString += audioItem.uri;
                }
            } else {
                url = audioItem.uri;
                if ((url != null) && (url.length() > 0)) {
                    labelString = audioItem.uri;
                } else {
                    labelString = "";
                }
            }
        }
        return getString(R.string.listening_to, labelString);
    }

    /**
     * Second permission step for setting a sound; the caller has already checked write-settings.
     * The request is stored in pendingRequestCode and pendingPosition. Without storage permission
     * it asks for WRITE_EXTERNAL_STORAGE, after a rationale dialog if the system wants one. With
     * permission it sets the sound at once. A granted request resumes in
     * onRequestPermissionsResult, which reads pendingPosition.
     */
    private void setSoundWithPermission(int requestType, int trackID) {
        pendingRequestCode = requestType;
        pendingPosition = trackID;
        boolean hasStoragePermission = (ContextCompat.checkSelfPermission(Audio203844.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!hasStoragePermission) {
            // Rationale path: OK requests the permission, while Cancel or a dismiss clears the
            // pending request so nothing happens later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio203844.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio203844.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }},
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                        }});
            } else {
                ActivityCompat.requestPermissions(Audio203844.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Request codes 1, 2 and 3 map to sound types 1, 2 and 4
            switch (requestType) {
            case 1:
                setAsSound(trackID, 1);
                break;
            case 2:
                setAsSound(trackID, 2);
                break;
            case 3:
                setAsSound(trackID, 4);
                break;
            }
            // The pending request is cleared even for a request code outside 1 to 3, which sets
            // nothing.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. The result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at PlaylistManagerReceiver. checkAge is sent as
     * MAX_AGE_MILLISECS, and callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0.
     */
    private void requestPlaylistLoad(long checkAge) {
        Intent plmIntent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager.action.LOAD",
                                      null,
                                      Audio203844.this,
                                      Audio203844_PlaylistManager.class);
        plmIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME", "Audio203844_playlist.json");
        plmIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.MAX_AGE_MILLISECS", checkAge);
        startService(plmIntent);
    }

    /**
     * Hands a fetch result to the UI. It takes and clears the pending tags, task and item on the
     * calling thread. Then, on the main thread, it closes progress dialog 3, fills the trackInfo
     * fields and opens dialog 2. The tags are copied first because trackInfoTags is already null
     * when the posted runnable runs.
     */
    private void showTrackInfo(AudioItem forItem, TrackResult info) {
        final TrackInfo tags = trackInfoTags;
        trackInfoTags = null;
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    // TrackResult.empty() is compared by reference. A task that found no data
                    // returns that shared instance, and only the plain title is then shown.
                    if ((info != null) && (info != TrackResult.empty())) {
                        // With stream data, the title becomes the item title, a blank line and the
                        // stream's song title. The statistics block lists status, current and
                        // unique listeners, peak, maximum and bitrate, one per line.
                        String lineEnd = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = forItem.title + lineEnd + lineEnd + info.getSongTitle();
                        } else {
                            trackInfoTitle = forItem.title;
                        }
                        // A status of 0 reads as offline, and any other value as online.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online)
                        : getString(R.string.metadata_status_offline)) + lineEnd +
                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnd +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnd +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnd +
                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = forItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Missing tags leave artist, album and year empty, which hides those sections
                    // in onPrepareDialog.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = forItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(forItem.uri);
                }});
        }
    }

    /**
     * Shuffle on keeps the current drawable and only tints it with the accent color. Sequential
     * and any other mode reload the shuffle icon with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton shuffleIndicator;

        shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and then to the service's playlist, reshuffling
     * each only for SHUFFLE. The service list is not shuffled again when it already has the local
     * list's order, which also covers the two being one object, so a second shuffle never undoes
     * the first. The mode name is then committed for getShuffleMode, followed by an optional
     * toast.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastMessage) {
        Playlist aplaylist;
        Playlist asplaylist;
        SharedPreferences prefs;

        aplaylist = playlist;
        if (aplaylist != null) {
            aplaylist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                aplaylist.shuffle();
            }
        }
        asplaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (asplaylist != null) {
            asplaylist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                if ((aplaylist == null) || !asplaylist.hasSameOrder(aplaylist)) {
                    asplaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Same preference file as the repeat mode; commit() writes the change before returning.
        prefs = getSharedPreferences("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
    }

    /**
     * OFF and unknown modes use the plain repeat icon with the inactive tint. ONE_TRACK swaps to
     * the repeat-one icon and ALL_TRACKS keeps the plain icon, both tinted with the accent color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIndicator;

        repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(Audio203844.this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Pushes the mode to the service, the local playlist, the icon and the REPEAT_MODE preference.
     * The toast shows only for a non-empty message, so menu choices, which pass null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        SharedPreferences prefs;

        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        prefs = getSharedPreferences("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * an outside tap calls the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(Audio203844.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Stores the pending request and, on OK, opens the system screen for changing system settings
     * for this package with request code 50. onActivityResult picks the result up and, if the
     * permission is now granted, continues into setSoundWithPermission. Cancel or a dismiss clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackID) {
        pendingRequestCode = requestType;
        pendingPosition = trackID;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent;
                    Uri uri;
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        uri = Uri.parse("package:" + Audio203844.class.getPackage().getName());
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    }
                }},
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }});
    }

    /**
     * Gives the service a newly loaded or expanded playlist while keeping its place. If the
     * service's list differs from the current local one and is not the same as the new one,
     * nothing is handed over. Otherwise the service's current track is found in the new list and
     * selected, its playback state is copied, and the new list becomes the service's with start
     * position 0. A service with no playlist simply takes the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item the service
                    // reports as current; otherwise it is looked up by item, then by uri. Example:
                    // index 2 no longer holds the current item, which sits at 5 in the new list,
                    // so the index becomes 5.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range index leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Chooses the accent color and the inactive tint, then paints the control bar with them. A
     * color of -1 means use the toolbar theme: the accent becomes the theme's foreground color, or
     * stays unchanged when no theme is set. Color.WHITE is 0xffffffff, which as a Java int equals
     * -1, so onCreate's call and a white swatch both take the theme path. The tint is the theme's
     * inactive form of the accent, or the accent itself without a theme.
     */
    private void applyToolbarColor(int color) {
        int toolbarTheme;
        ImageView playButton;
        ImageView pauseButton;
        TextView titleTextView;
        TextView timeView;
        ImageView imageView;
        TextView textView;

        if (color == -1) {
            toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(Audio203844.this, toolbarTheme));
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;
        toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(Audio203844.this, toolbarTheme), accentColor);
        }
        // Play, pause, prev, next, the title and both times get the accent color. Shuffle and
        // repeat get the tint until updateShuffleIcon or updateRepeatIcon applies a mode.
        playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) titleTextView.setTextColor(accentColor);
        timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(accentColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) textView.setTextColor(accentColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, trackID names an item
     * and the item is not a live stream. For a ringtone (type 1) it also checks that the device
     * has telephony. Each failed check shows a long toast. When all pass, SetRingtoneService is
     * started with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int trackID, int soundType) {
        String extStorageState;
        Playlist aplaylist;
        AudioItem audioItem = null;
        String message;
        Intent intent;

        extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            aplaylist = playlist;
            if (aplaylist != null) {
                if (aplaylist.isValidIndex(trackID)) audioItem = aplaylist.getItem(trackID);
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(Audio203844.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds (types 2 and 4) skip the telephony check.
                        if (hasTelephony() || (soundType != 1)) {
                            intent = new Intent(Audio203844.this, SetRingtoneService.class);
                            intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.AUDIO_FOLDER", aplaylist.folder);
                            intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(Audio203844.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio203844.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio203844.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            message = getString(R.string.unable_to_set_no_external_storage,
                                getSoundTypeName(soundType));
            Toast.makeText(Audio203844.this, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The view is looked up once and then kept; a missing view makes the call do nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * Selects audioIndex in the local playlist, then starts playback only when the adapter has an
     * item at that index and the service reference exists. The playlist is handed to the service
     * without autoplay, and a play intent carries the index as TRACK_INDEX.
     */
    private void playTrack(int audioIndex) {
        AudioService aservice;
        PlaylistAdapter adapter;
        Intent intent;

        // The local index changes even when the checks below fail, so the choice is kept in the
        // playlist even if nothing starts.
        if (playlist != null) playlist.setCurrentIndex(audioIndex);
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(audioIndex) : null) != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                aservice = audioService;
                intent = new Intent(aservice.getPlayAction(), null, this, aservice.getClass());
                intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.TRACK_INDEX", audioIndex);
                startService(intent);
                // Clearing the cached title view makes updateSeekBar, which sets the title only
                // while that view is null, read the new now-playing text.
                trackTitleView = null;
                // With no bound service, the same play intent is used to bind and the connection
                // callback updates the controls; otherwise they are updated now.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    /**
     * "Audio".toLowerCase() is "audio", so the result is "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Maps the sound types used by setAsSound to display names: 1 ringtone, 2 notification, 4
     * alarm. Any other value throws IllegalArgumentException, so callers pass only these three.
     */
    private String getSoundTypeName(int type) {
        String result;

        switch (type) {
        case 1:
            result = getString(R.string.ringtone);
            break;
        case 2:
            result = getString(R.string.notification_sound);
            break;
        case 4:
            result = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * The text goes into statusText before the view is touched, so the bundle keeps it even while
     * the view is missing.
     */
    private void setTrackTitle(String npText) {
        statusText = npText;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(npText);
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays. A template
     * playlist with the path, the stored shuffle and repeat modes and this class name goes into
     * the manager's static current playlist before the service starts. The result is saved after
     * expanding. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void requestPlaylistExpand() {
        Intent intent;
        Playlist.PlaylistBuilder pb;

        intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio203844_PlaylistManager.class);
        pb = new Playlist.PlaylistBuilder(Audio203844.this);
        pb.path = "Audio203844/playlist_679366_672437_203844";
        pb.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = this.getClass().getName();
        Audio203844_PlaylistManager.setCurrentPlaylist(pb.build());
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203844_track_files);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203844_track_titles);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203844_track_descriptions);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203844_track_types);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME", "Audio203844_playlist.json");
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as context, click listener and
     * context-menu listener; later calls only swap its playlist. The list then scrolls to the
     * position savePreferences stored under listIndex, or 0 if none was stored.
     */
    private void refreshPlaylistView() {
        SharedPreferences prefs;
        int index;

        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio203844.this,
                                          Audio203844.this,
                                          Audio203844.this,
                                          playlist, R.layout.audio_list_row_audio203844));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(index);
            }
            if (pendingRefresh && (playlist != null) && (audioService != null)) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The stored REPEAT_MODE name wins, with OFF as the default when it is absent. The playlist
     * and then the service are consulted only when no preferences object is returned. Enum.valueOf
     * throws if the stored name matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs;
        Playlist.RepeatMode repeatMode;

        repeatMode = null;
        prefs = getSharedPreferences("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                repeatMode = (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, using PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences prefs;
        Playlist.PlaylistMode mode;

        mode = null;
        prefs = getSharedPreferences("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                mode = (audioService != null) ? audioService.getShuffleMode() : Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible (-1), with the playlist's
     * player state and current track. They go into this activity's own preferences, a separate
     * store from the mode file. Nothing is saved before layoutManager exists.
     */
    private void savePreferences() {
        int index;
        SharedPreferences settings;
        SharedPreferences.Editor editor;

        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist is the same as the one shown here; controls and
     * receivers use it to ignore playback of other lists.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * A null lastBad7Html makes every non-null url count as new; a null url is never new.
     */
    private boolean isNewHtml(String currentUrl) {
        return ((currentUrl != null) && !currentUrl.equals(lastBad7Html));
    }

    /**
     * Settings.System.canWrite exists from API 23; on earlier versions the check reports true.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT>=23) {
            result = Settings.System.canWrite(Audio203844.this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Reports telephony unless the manager exists and says PHONE_TYPE_NONE, so a missing manager
     * counts as a phone. setAsSound and the ringtone menu entry depend on it.
     */
    private boolean hasTelephony() {
        TelephonyManager tManager;

        tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((tManager == null) || (tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it remembers the
     * request in startProgressWhenReady, which onCreateOptionsMenu honours once the item is
     * created.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a menu built later does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Re-finds the seek bar on each call because onStop sets the field to null. The bar is enabled
     * only while the service plays this playlist. Its range is then the track duration and the
     * times are shown, with -1 shown as 0:00. The one-second updater starts if playing, a drag
     * listener is attached and play or pause is chosen. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        int tempInt;

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled only when no title view is cached; playTrack and onStop
                    // clear that cache to force a refresh.
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    tempInt = audioService.getPosition();
                    if (tempInt != -1) {
                        seekBar.setProgress(tempInt);
                        setCurrentTime(TimeFormatter.format(tempInt));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    tempInt = audioService.getDuration();
                    if (tempInt != -1) {
                        setTotalTime(TimeFormatter.format(tempInt));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags are acted on, and progress set from code reports fromUser
                    // false, so it never seeks. With a service present, a drag seeks only while
                    // this playlist is playing, but the time label follows the thumb either way.
                    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) audioService.seekTo(position);
                                setCurrentTime(TimeFormatter.format(position));
                            }
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The current playlist goes into the manager's static slot before the SAVE action starts, so
     * the service finds it there.
     */
    private void savePlaylist() {
        Intent intent;

        intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager.action.SAVE", null, Audio203844.this, Audio203844_PlaylistManager.class);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME", "Audio203844_playlist.json");
        Audio203844_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Pause shows only while the service plays this playlist, and play shows otherwise, so when
     * both views exist exactly one is visible after each call.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playingPlaylist;

        playingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Supplies audio_main as the screen layout.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the control bar into its stub, wires the buttons, prepares the
     * list, and restores dialog, title and refresh state from the bundle. The playlist then comes
     * from the manager service or straight from resources, and the toolbar colors are applied
     * last.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio203844_activity_title);
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // set on the stub.
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // The layout must contain the recycler; it is used without a null check here and in later
        // handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (listeningLabelIndex == -1) {
            listeningLabelIndex = ListeningLabels.pickLabelId(this);
        }

        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored in-flight fetch or an open info dialog both count, and either one makes
            // the playlist load below pass a max age of 0.
            gettingTrackInfo = (gettingTrackInfoItem != null) ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title early shows the last text before any service broadcast arrives.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = (savedInstanceState == null);

        // When the manager is not already loading, an expandable playlist is requested from it,
        // with max age 0 while a track-info fetch or dialog is restored and one day otherwise. A
        // fixed playlist is instead built at once from the four resource arrays and shown. When
        // the manager is loading, its answer comes as a broadcast, so only the refresh flags and a
        // running expand animation are set up.
        if (!Audio203844_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio203844_track_types, R.array.Audio203844_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                requestPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(Audio203844.this);
                pb.path = "Audio203844/playlist_679366_672437_203844";
                Playlist.PlaylistBuilder resourceBuilder = pb.fromResources(this, R.array.Audio203844_track_files,
                                    R.array.Audio203844_track_titles,
                                    R.array.Audio203844_track_descriptions,
                                    R.array.Audio203844_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio203844_track_types, R.array.Audio203844_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio203844_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }
        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // Color.WHITE is -1 as an int, so this selects the theme-derived colors in
        // applyToolbarColor.
        applyToolbarColor(Color.WHITE);
    }

    /**
     * A white text color leaves the control bar background unchanged; any other text color becomes
     * that background. The swatch color is then applied, and a white swatch again means theme
     * colors.
     */
    protected void onToolbarSwatchReady(final int textColor, final int swatchColor) {
        if (textColor != Color.WHITE) {
            toolbarColor = textColor;
            final LinearLayout controlBar = (LinearLayout)findViewById(R.id.music_controls);
            if (controlBar != null) controlBar.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(swatchColor);
    }

    /**
     * Binds the player service once, binds the cache service, registers the three receivers that
     * are not yet registered and refreshes the seek bar. onStop reverses each step, so each start
     * pairs with one stop.
     */
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindRequested) {
                // START action with PLAYER_TYPE 0; BIND_AUTO_CREATE creates the service if it is
                // not running.
                Intent intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.PLAYER_TYPE", 0);
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Bind to the audio cache service; cacheConnection then requests this screen's cache
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }


        if (audioServiceReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.ERROR");
            // Receivers registered here exist only until onStop unregisters them, so broadcasts
            // sent while the screen is stopped are not seen.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, and cancels the cache
     * task. It unbinds both services and unregisters the three receivers, clearing each flag or
     * field so onStart can redo them. The cached title and seek bar views are dropped and the
     * refresh animation stops.
     */
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio203844_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unbind audio cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Runs only when the screen returns from stopped. For an expandable playlist AdManager.refresh
     * is called and the manager's stored status decides: EXPANDED re-runs the expansion, SAVED
     * reloads with a one-day max age, and any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio203844_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Cancels a running info task, stops the blink and drops the service reference; unbinding is
     * handled in onStop.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        if (blinkController != null) blinkController.stop();
        audioService = null;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared static checker with the string "material".
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203844_activity_title);
    }

    protected String getActivityTypeForAnalytics() { return "Audio"; }

    protected boolean getHandleCustomWindowColor() { return false; }

    protected void onUserLeaveHint() {}

    protected boolean isDetailActivity() { return false; }

    protected boolean isToolbarEnabled() { return true; }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now granted and a request is pending, the flow continues with the storage
     * permission step; otherwise the pending request is dropped. Every result is still passed to
     * the base class.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 come from setSoundWithPermission and map to sound types 1, 2 and 4
     * for the track in pendingPosition; a denied or empty result sets nothing. The pending request
     * is then cleared for every code, including codes passed on to the base class.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingPosition, 1);
            }
            break;
        case 2:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingPosition, 2);
            }
            break;
        case 3:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setAsSound(pendingPosition, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause sets the flag
     * back to false.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and fetch state, the refresh flags, the expandable flag and the title text.
     * GettingTrackInfo is written only when an item is pending, so on restore the missing key
     * reads as null. The scroll offset comes from the live dialog view only while the info dialog
     * is showing.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Share is pinned to the toolbar with its icon when visible and removed otherwise. The refresh
     * item is kept only when needRefreshAction is set, and a deferred animation starts as soon as
     * the item exists; otherwise refreshItem becomes null. The base class's three-argument
     * overload gives the return value.
     */
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        if (shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored modes are checked: shuffle
     * off or on, and repeat off, single or all. Unknown repeat modes show as off.
     */
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                MenuItem smi = sm.findItem(getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                                                                                : R.id.shuffle_mode_on);
                if (smi != null) smi.setChecked(true);
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sm = mi.getSubMenu();
            if (sm != null) {
                int repeatModeId;
                switch (getRepeatMode()) {
                case OFF:
                    repeatModeId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    repeatModeId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    repeatModeId = R.id.repeat_mode_all;
                    break;
                default:
                    repeatModeId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem smi = sm.findItem(repeatModeId);
                if (smi != null) smi.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share text comes from the service when it has a track: its now-playing text unless empty or
     * equal to the no-track string, plus the item uri if that item allows it. Without a service
     * track it comes from the local current item, and the fallback label is used if it is still
     * empty. Repeat choices act only with a playlist. Shuffle choices leave handled false, so the
     * base class sees them too.
     */
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        String nowListeningString;
        Intent shareIntent;

        switch (item.getItemId()) {
        case R.id.share:
            nowListeningString = "";
            if ((audioService != null) && audioService.hasTrack()) {
                String npText = audioService.getNowPlayingText();
                if ((npText != null) && (npText.length() > 0) && !npText.equals(getString(R.string.no_track))) {
                    nowListeningString = getString(R.string.listening_to, npText);
                }
                AudioItem npItem = audioService.getCurrentItem();
                if ((npItem != null) && npItem.shouldShareUri()) {
                    if (nowListeningString.length() > 0) nowListeningString += " ";
                    nowListeningString += npItem.uri;
                }
            } else {
                Playlist aplaylist = playlist;
                if ((aplaylist != null) && (aplaylist.getCurrentIndex() != -1)) {
                    nowListeningString = getListeningText(aplaylist.getCurrentItem());
                }
            }
            if (nowListeningString.length() == 0) {
                nowListeningString = getString(R.string.listening_to, ListeningLabels.getLabel(this, listeningLabelIndex));
            }

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowListeningString);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            handled = true;
            // The list position is saved first, so refreshPlaylistView can scroll back once the
            // expanded playlist arrives.
            savePreferences();
            requestPlaylistExpand();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves list position and player state each time the screen pauses, and clears the retaining
     * flag.
     */
    protected void onPause() {
        super.onPause();
        savePreferences();
        retaining = false;
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Play hands the local playlist to the service and starts it at the playlist's current index,
     * or 0 without a playlist. Prev and next drive the service only while it plays this playlist;
     * otherwise they move the local cursor and redraw the list. The shuffle indicator toggles, and
     * the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.TRACK_INDEX",
                                      playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (itemId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
                                      getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
                                      getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                     getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                     getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                     getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public void onTrackClick(int trackId) {
        // Negative track ids are ignored.
        if (trackId >= 0) {
            playTrack(trackId);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and
     * the item id carries the track index that onContextItemSelected reads back. Nothing is added
     * without a playlist or for an invalid index. The ringtone entry also needs telephony, and the
     * info entry needs a non-null item.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, int trackID) {
        if (playlist != null) {
            if (playlist.isValidIndex(trackID)) {
                AudioItem audioItem = playlist.getItem(trackID);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, trackID,
                             0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, trackID,
                             0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, trackID,
                             0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, trackID,
                             0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, trackID,
                             0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Dispatches on the group id with the track index taken from the item id; an id of -1 goes to
     * the base class. Sound groups 1 to 3 go through the write-settings check, then the storage
     * permission, then setAsSound. Other groups play, pause, stop or rewind through the player
     * service, or download, delete or cancel through the cache service. The rest share the track
     * or start the info fetch.
     */
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        int trackID;
        AudioItem audioItem;
        Intent intent;

        handled = true;
        trackID = item.getItemId();
        if (trackID != -1) {
            switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackID);
                    } else {
                        requestWriteSettingsPermission(1, trackID);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackID);
                    } else {
                        requestWriteSettingsPermission(2, trackID);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackID);
                    } else {
                        requestWriteSettingsPermission(3, trackID);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackID);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause (16) and stop (17) act only on the track currently selected in the playlist
            // the service is playing.
            case 16:
                if (audioService != null) {
                    if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackID)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),
                                                            null,
                                                            this,
                                                            audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackID);
                        if (audioItem != null) {
                            String nowListeningString = getListeningText(audioItem);
                            if (nowListeningString.length() == 0) {
                                nowListeningString = getString(R.string.listening_to, ListeningLabels.getLabel(this, listeningLabelIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowListeningString);
                        } else {
                            Toast.makeText(Audio203844.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio203844.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the item and opens progress dialog 3; onPrepareDialog then starts the fetch
            // for it.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackID);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Rewinds a track to 0. The currently selected track of the playing list is seeked in
            // the service and its cached progress is reset. For any other track only the cached
            // progress is reset, which needs the bound cache service. The list redraws when
            // something was reset.
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean available = true;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackID)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackID), 0);
                        }
                        available = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackID), 0);
                            available = true;
                        } else {
                            available = false;
                        }
                    }
                    if (available) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackID)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(),
                                                            null,
                                                            this,
                                                            audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Group 11 differs from 12 only in passing true where 12 passes false, matching the
            // AUTOPLAY extra of the fallback intent used when the cache service is not bound. Only
            // cacheable, non-live items are downloaded.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackID);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                        } else {
                            intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackID);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackID);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; there is no intent fallback here.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    audioItem = playlist.getItem(trackID);
                    if ((audioItem != null)) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Dialog 2 shows track info in an inflated view kept in trackInfoView, and closing it clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it stops the
     * running task and discards the dialog. Managed dialogs are cached after creation, so
     * removeDialog(3) makes the next showDialog(3) build a fresh one.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog retVal;

        retVal = null;
        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(Audio203844.this).inflate(R.layout.audio_track_info, null);
            retVal = new android.app.AlertDialog.Builder(Audio203844.this).setTitle(null).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }})
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }})
                .create();
            break;
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(Audio203844.this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }});
            retVal = progressDialog;
            break;
        default:
            retVal = super.onCreateDialog(id);
        }
        return retVal;
    }

    /**
     * Runs on every showDialog. For id 3 it starts the info fetch for gettingTrackInfoItem, and
     * for id 2 it copies the trackInfo fields into the dialog view.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView tv;

        super.onPrepareDialog(id, dialog);
        switch (id) {
        case 3:
            if (gettingTrackInfoItem != null) {
                final AudioItem trackItem = gettingTrackInfoItem;
                // Live items go to a Fetcher unless their url last reported a bad status; in that
                // case the plain title is shown at once. Other items read tags from an asset file
                // or a stream through a TrackInfoListener.
                if (trackItem.source.isLive()) {
                    if (isNewHtml(trackItem.uri)) {
                        gettingTrackInfoItem = trackItem;
                        Fetcher.Listener cb;
                        Fetcher badge7Task;

                        cb = new Fetcher.Listener() {
                            public void onStreamInfo(TrackResult info) { showTrackInfo(trackItem, info); }
                            // Status codes -1 and -3 record the url, so the next request for it
                            // skips the fetch.
                            public void onStatus(String url, int code) { if (code == -1 || code == -3) lastBad7Html = url; }
                            // Builds the title from feed title, a blank line and track title, or
                            // from either one alone when the other is empty. The no-title string
                            // is used when both are empty. Example: feed "Radio" and track "" give
                            // "Radio".
                            public void onBadge7TaskCompleted(String trackTitle, String feedTitle) {
                                final StringBuilder sb = new StringBuilder();
                                if (trackTitle.length() > 0) {
                                    if (feedTitle.length() > 0) {
                                        sb.append(feedTitle + System.getProperty("line.separator") + System.getProperty("line.separator") + trackTitle);
                                    } else {
                                        sb.append(trackTitle);
                                    }
                                } else {
                                    sb.append(feedTitle);
                                }
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = (sb.length() > 0 ? sb.toString() : getString(R.string.track_has_no_title));
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }});
                                }
                            }
                            public void onBadge7TaskCanceled() {
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                        }});
                                }
                            }};
                        badge7Task = new Fetcher(cb);
                        trackInfoTask = badge7Task;
                        badge7Task.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, TrackResult.empty());
                    }
                } else {
                    gettingTrackInfoItem = trackItem;
                    TrackInfoListener cb;
                    cb = new TrackInfoListener() {
                        // The tags are parked in trackInfoTags and TrackResult.empty() is passed,
                        // so showTrackInfo shows the plain title plus tags and no stream
                        // statistics.
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTags = info;
                            showTrackInfo(trackItem, TrackResult.empty());
                        }
                        public void onStreamInfoTaskCanceled() {
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                    }});
                            }
                        }};
                    if (trackItem.isAsset()) {
                        AssetTrackInfoTask task;
                        task = new AssetTrackInfoTask(cb);
                        trackInfoTask = task;
                        try {
                            String uri = trackItem.uri;
                            // Asset paths get the playlist folder as a prefix when it is
                            // non-empty: folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                            String configFolder = (playlist != null) ? playlist.folder : null;
                            if ((configFolder != null) && !"".equals(configFolder)) {
                                uri = configFolder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        String description = trackItem.description;
                                        if (description != null) {
                                            showDialog(2);
                                        }
                                    }});
                            }
                        }
                    } else {
                        StreamTrackInfoTask task;
                        task = new StreamTrackInfoTask(cb);
                        trackInfoTask = task;
                        task.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so the progress dialog is just
                // removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }});
                }
            }
            break;
        case 2:
            // Each section (heading, line view and text) shows only for a non-empty value and is
            // hidden otherwise. Only the title has a fallback, the no-title string.
            if (showingTrackInfo && (trackInfoView != null)) {
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog lays out its text; before
                            // layout the scroll view has no content height to scroll into.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }});
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                }
            }
            break;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the playlist manager's results. Loaded and expanded playlists are read from the
     * manager's static current playlist, given the stored modes, synced into the service and
     * shown. Only a loaded one is saved again and refreshes the seek bar and the pause blink. A
     * failed load triggers an expansion, and an ERROR broadcast with status ERROR_EXPANDING stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action;
            boolean isTrackPlaying;
            PlaylistStatus status;
            Playlist.RepeatMode repeatMode;
            Playlist.PlaylistMode shuffleMode;
            Playlist aplaylist;

            action = intent.getAction();
            if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced: true when the service has no playlist or
                // is playing the old local one, and false without a service. A true value also
                // guarantees audioService is non-null for the handoff below.
                isTrackPlaying = ((audioService != null)
                                      ? ((audioService.getPlaylist() == null) ? true : audioService.getPlaylist().isSameAs(playlist)) : false);
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                aplaylist = Audio203844_PlaylistManager.getCurrentPlaylist();
                if (aplaylist != null) {
                    playlist = aplaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first keeps the service's current track selected in the new list
                    // before the view is rebuilt.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (isTrackPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if ((audioService != null) && isPlayingPlaylist()
                         && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) blinkController.start();
                    }
                }
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpand();
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isTrackPlaying = ((audioService != null)
                                      ? ((audioService.getPlaylist() == null) ? true : audioService.getPlaylist().isSameAs(playlist)) : false);
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                aplaylist = Audio203844_PlaylistManager.getCurrentPlaylist();
                if (aplaylist != null) {
                    playlist = aplaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isTrackPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203844.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus constant name; the action variable is
                // reused to hold it.
                action = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.STATUS");
                if (action != null) {
                    status = PlaylistStatus.valueOf(action);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Reflects AudioService broadcasts in the controls, but only while the service plays this
     * screen's playlist; broadcasts about other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action;
            String state;

            action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.STATE_CHANGED".equals(action)) {
                    state = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.STATE");
                    intent.getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.PLAYER_TYPE", 0);

                    // The STATE extra is a PlaybackState constant name. Preparing and Playing stop
                    // the blink and show the time, Paused starts the blink, and Stopped resets
                    // progress, buttons and title. The list redraws after any state change.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // Playing goes through updateSeekBar, so the range, times and one-second
                        // updater are set up for the new track.
                        updateSeekBar();
                        updatePlayButtons(true);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkController != null) blinkController.start();
                        break;
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        if (blinkController != null) {
                            if (currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // The title is cleared once on stop; a title that is already the no-track
                        // string is kept.
                        if ((statusText != null)
                             && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String npText;

                    npText = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no-track string. Non-empty text arriving while the
                    // service is stopped is blanked, unless the current title is already the
                    // no-track string.
                    if ((npText == null) || (npText.length() == 0)) {
                        npText = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if ((statusText != null)
                                     && !statusText.equals(getString(R.string.no_track))) {
                                    npText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(npText);
                } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.ERROR".equals(action)) {
                    // The ERROR_MESSAGE extra replaces the title; the state variable is reused to
                    // hold it.
                    state = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.ERROR_MESSAGE");
                    if (state != null) {
                        setTrackTitle(state);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records with the playlist off the main thread. owner is read
     * without a null check, so it must be assigned before execute. The Boolean result tells
     * onPostExecute whether the list needs redrawing.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio203844 owner;

        /**
         * For each item the cache holds, the downloaded flag is cleared when external sync is not
         * allowed or the file is gone. With a service, a QUEUED item is downloaded when
         * auto-download is allowed. A PLAYING or STREAMING mark on anything but the loaded item
         * becomes STOPPED. The loaded item is then marked STREAMING, PLAYING or PAUSED from the
         * service state. Without a service only the downloaded check runs. Cancellation ends the
         * loop between items.
         */
        protected final Object doInBackground(final Object[] params) {
            boolean cacheChanged;
            String itemLocation;
            Playlist aplaylist;
            boolean cachingEnabled;
            boolean autoDownloadAllowed;
            int trackIndex;
            int size;
            AudioItem audioItem;
            CacheItem cacheItem;
            CacheItem.CacheState itemState;
            boolean fileExists;
            boolean itemIsLoaded;
            boolean playingThisPlaylist;
            AudioItem currentAudioItem;
            File itemFile;

            cacheChanged = false;
            itemLocation = null;
            aplaylist = owner.playlist;
            if ((aplaylist != null) && (owner.cacheService != null)) {
                cachingEnabled = NetworkUtils.isExternalSyncAllowed();
                autoDownloadAllowed = NetworkUtils.isAutoDownloadAllowed();
                if (owner.audioService != null) {
                    playingThisPlaylist = aplaylist.isSameAs(owner.audioService.getPlaylist());
                    if (playingThisPlaylist) {
                        currentAudioItem = owner.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, AudioItem.empty() serves as the
                        // current item. itemIsLoaded is only acted on together with
                        // playingThisPlaylist.
                        currentAudioItem = AudioItem.empty();
                    }
                    size = aplaylist.size();
                    trackIndex = 0;
                    while ((trackIndex < size) && !isCancelled()) {
                        audioItem = aplaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            itemLocation = audioItem.uri;
                            itemIsLoaded = audioItem.matches(currentAudioItem);
                            if (owner.cacheService.contains(itemLocation)) {
                                cacheItem = owner.cacheService.getItem(itemLocation);
                                fileExists = false;
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && (owner.cacheService != null)
                                           && (itemLocation != null) && (itemLocation.length() > 0)) {
                                        itemFile = new File(owner.cacheService.getPath(itemLocation));
                                        fileExists = itemFile.exists();
                                    }

                                    if (!cachingEnabled || !fileExists) {
                                        owner.cacheService.setDownloaded(itemLocation, false);
                                        cacheChanged = true;
                                    }
                                }
                                itemState = cacheItem.state;
                                if (autoDownloadAllowed && (itemState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        owner.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING)
                                        || (itemState == CacheItem.CacheState.STREAMING)) {
                                    // Example: three items, the second loaded and streaming, the
                                    // first still marked PLAYING from before; the first becomes
                                    // STOPPED, the second STREAMING, and the result is true.
                                    if (!playingThisPlaylist || !itemIsLoaded) {
                                        cacheChanged = true;
                                        owner.cacheService.setStatus(itemLocation, CacheItem.CacheState.STOPPED);
                                    }
                                }
                            }
                            // This marking runs whether or not the cache already holds the uri.
                            if (playingThisPlaylist && itemIsLoaded) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(itemLocation, CacheItem.CacheState.STREAMING);
                                        cacheChanged = true;
                                    } else {
                                        owner.cacheService.setStatus(itemLocation, CacheItem.CacheState.PLAYING);
                                        cacheChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(itemLocation, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                        trackIndex = trackIndex + 1;
                    }
                } else {
                    size = aplaylist.size();
                    trackIndex = 0;
                    while (trackIndex < size && !isCancelled()) {
                        audioItem = aplaylist.getItem(trackIndex);
                        if (audioItem != null) {
                            itemLocation = audioItem.uri;
                            if (owner.cacheService.contains(itemLocation)) {
                                cacheItem = owner.cacheService.getItem(itemLocation);
                                if (cacheItem.downloaded) {
                                    fileExists = false;
                                    if (cachingEnabled && (owner.cacheService != null)
                                           && (itemLocation != null) && (itemLocation.length() > 0)) {
                                        itemFile = new File(owner.cacheService.getPath(itemLocation));
                                        fileExists = itemFile.exists();
                                    }

                                    if (!cachingEnabled || !fileExists) {
                                        owner.cacheService.setDownloaded(itemLocation, false);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                        trackIndex = trackIndex + 1;
                    }
                }
            }
            // The flag is boxed because the raw AsyncTask passes results as Object.
            return new Boolean(cacheChanged);
        }

        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread; the list redraws only when the task was not cancelled and
         * something changed.
         */
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged;
            RecyclerView.Adapter adapter;

            cacheChanged = (Boolean)result;
            if (!isCancelled() && cacheChanged) {
                if (owner.recyclerView != null) {
                    adapter = (owner.recyclerView.getAdapter());
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
