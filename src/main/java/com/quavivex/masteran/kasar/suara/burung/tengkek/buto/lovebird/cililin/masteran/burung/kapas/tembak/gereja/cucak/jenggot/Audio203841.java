/*
 * Runs one audio screen. It lists a playlist in a RecyclerView, mirrors the state of a bound
 * AudioService through the play, pause, previous, next, shuffle and repeat controls and a seek
 * bar, and offers per-track context actions such as setting a ringtone, sharing or showing track
 * details. The playlist is either built at once from array resources or, when those resources need
 * expanding, requested from a separate playlist manager service with LOAD, EXPAND and SAVE
 * intents, whose broadcasts PlaylistManagerReceiver handles. Most methods read and reconcile the
 * same shared state: the activity's playlist field, the bound audioService and cacheService, and
 * the shuffle and repeat modes kept in shared preferences. onStart binds both services and
 * registers three receivers and onStop undoes those steps, so broadcasts reach this screen only
 * between the two; track details are fetched by tasks that onPrepareDialog starts, and their
 * static listeners hand the results back through showTrackInfo.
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
 * The activity is its own click listener for every control button and is passed three times to the
 * PlaylistAdapter constructor in setupList, so track clicks and context menu requests for a row
 * come back here with that row's list index.
 */
public class Audio203841 extends AndromoActivity implements View.OnClickListener,
   PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances of the activity; isParentReachable asks it whether the parent named
     * "material" can be reached from here.
     */
    private static AndromoActivity.ParentChecker parentChecker =
                           new AndromoActivity.ParentChecker();

    /**
     * -1 means no label has been picked yet; onCreate picks one through
     * ListeningLabels.pickLabelId, and both share actions pass it to ListeningLabels.getLabel when
     * they have no track text to share.
     */
    int listeningLabelStyle = -1;
    /**
     * Set true when the activity hands over a non-configuration instance and set back to false in
     * every onPause.
     */
    private boolean retainingInstance;
    /**
     * Last text passed to setTrackTitle, even when the title view is missing; it is saved in the
     * instance state and compared with the no_track string when playback stops or the now-playing
     * text changes.
     */
    private String statusText;
    /**
     * Background color taken from the toolbar swatch and painted behind the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    // Context menu groups
    private static final int CONTEXT_GROUP_01 = 1;
    /**
     * Each group id selects one branch of onContextItemSelected, while the item id of every entry
     * carries the row's list index, so the group says what to do and the id says to which track.
     */
    private static final int CONTEXT_GROUP_02 = 2;
    private static final int CONTEXT_GROUP_03 = 3;
    private static final int CONTEXT_GROUP_04 = 4;
    private static final int CONTEXT_GROUP_06 = 6;
    /**
     * Groups 11 to 19 select the download, download-and-play, cancel, play, pause, stop, rewind
     * and delete-cache branches of onContextItemSelected.
     */
    private static final int CONTEXT_GROUP_11 = 11;
    private static final int CONTEXT_GROUP_12 = 12;
    private static final int CONTEXT_GROUP_13 = 13;
    private static final int CONTEXT_GROUP_14 = 14;
    private static final int CONTEXT_GROUP_15 = 15;
    private static final int CONTEXT_GROUP_16 = 16;
    private static final int CONTEXT_GROUP_17 = 17;
    private static final int CONTEXT_GROUP_18 = 18;
    private static final int CONTEXT_GROUP_19 = 19;

    // Dialog IDs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls:
     * DIALOG_GETTING_TRACK_INFO is the progress dialog whose preparation starts the background
     * fetch, DIALOG_TRACK_INFO is the dialog that shows the result.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the row index, kept across the
     * permission and system-settings round trips; -1 in both means nothing is pending, and the
     * flows reset both to -1 once a request is finished, declined or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // The recycler view
    protected RecyclerView recyclerView;
    /**
     * Kept so setupList can scroll back to a saved row and saveListPosition can read the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    // The playlist
    private Playlist playlist;

    // Toast message
    private Toast toast = null;

    // Cache loader
	private AudioCacheStore cacheLoader;
    // True on a fresh start: play the first track once the playlist and the service are ready.
    private boolean refreshOnConnect;
    /**
     * Set from the binder in serviceConnection and set to null only in onDestroy, so it can still
     * refer to the service after onStop has unbound it; callers check it for null before use.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true when the connection arrives and false on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call; onStart skips binding while it is true, and onStop clears
     * it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when it is null,
     * and onStop unregisters it and sets it back to null, so it is never registered twice.
     */
    private AudioServiceReceiver serviceReceiver;
    /**
     * cacheBound follows the cache connection; the context menu falls back to intents addressed to
     * AudioCacheService whenever cacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    // Set ringtone receiver.
    private SetRingtoneReceiver ringtoneReceiver;
    // Playlist manager service receiving
    private PlaylistManagerReceiver playlistReceiver;

    // Colors
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both colors are recomputed by applyThemeColors; the active color tints the buttons, times
     * and title and any indicator whose mode is on, the inactive color tints the shuffle and
     * repeat indicators when their mode is off.
     */
    private int inactiveColor = 0xDFFFFFFF;

    // Display rotation when the activity was created
    private int rotation = -1;

    // Playlist cache synchronization task
    private Audio203841.PlaylistCacheSyncTask cacheSyncTask;

    // Indicator Settings
    // ------------------
    // true if ringtone context menu is shown.
    private boolean showRingtoneMenu = true;
    // true if notification context menu is shown.
    private boolean showNotificationMenu = true;
    // true if alarm context menu is shown.
    private boolean showAlarmMenu = true;
    // true if share context menu is shown.
    private boolean showShareMenu = true;
    // true if share option menu is shown.
    private boolean showOptionsShare = true;
    // Buttons
    private ImageButton playButton;
    /**
     * Looked up lazily with findViewById and then cached; updatePlayPauseButtons keeps exactly one
     * of the play and pause buttons visible when both exist.
     */
    private ImageButton pauseButton;

    /**
     * The refresh action from the options menu, or null before the menu is built or when no
     * refresh is needed; startRefreshAnimation records a request in startProgressWhenReady while
     * it is null.
     */
    private MenuItem refreshItem;
	/**
	 * Cached title view; setting it back to null (playTrack, onStop) makes the next updateSeekBar
	 * reload the now-playing text from the service.
	 */
	private TextView trackTitle;
	/**
	 * Looked up again in every updateSeekBar call; onStop sets it to null, after which
	 * progressUpdater and the POSITION_CHANGED handler skip their updates until it is found again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	/**
	 * Created on the thread that constructs the activity, so runnables posted to it from the
	 * track-info callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Remembers a refresh animation requested before onCreateOptionsMenu supplied refreshItem;
	 * saved in the instance state and replayed when the menu is built.
	 */
	private boolean startProgressWhenReady;  // for progress animation when updating
	/**
	 * True for expandable playlists; onCreateOptionsMenu removes the refresh item when it is
	 * false.
	 */
	private boolean needRefreshAction;	  // refresh action in activity bar or not
	
	/**
	 * The current value is applied before it flips, so the first tick after construction hides the
	 * time and each later tick alternates between hidden and shown.
	 */
	private boolean blinkVisible = false;
	/**
	 * The runnable given to BlinkTimer touches timeCurrent only once that view has been found, so
	 * ticks before setCurrentTime or updateSeekBar looked it up change nothing.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
            if (timeCurrent != null) {
	            if (blinkVisible) {
		            timeCurrent.setVisibility(View.VISIBLE);
	            } else {
		            timeCurrent.setVisibility(View.INVISIBLE);
	            }
                blinkVisible = !blinkVisible;
            }
		}	
	});
	
	// Whether the playlist is expandable.
	private boolean playlistExpandable;

    // Track info dialog
	private View trackInfoView;
    /**
     * True from the moment showTrackInfo opens the details dialog until its OK button or a cancel;
     * saved in the instance state so a recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Text for the details dialog: showTrackInfo fills these, onPrepareDialog shows each row only
     * when its text is non-empty, and onSaveInstanceState stores all of them so the dialog can be
     * rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    TrackInfo trackInfoTags;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view, captured in onSaveInstanceState while the dialog
     * is showing and reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to
     * 0 for every new track.
     */
    int trackInfoScrollY;
    /**
     * Track whose details are being fetched. It must be set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), because onPrepareDialog reads it to choose the fetch
     * task; success, failure and cancel all clear it again.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Written by the listeners' setLastBadHtml and read by isNewBadHtml; volatile makes a write
     * from any thread visible to later reads, and it is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
	
    /**
     * Reconciles the activity playlist with the service playlist every time the audio service
     * binds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast expects the bound service to hand back a ServiceBinder; any other binder
            // type throws ClassCastException here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
	        // Brings the seek bar, times, title and play/pause buttons in line with the service at
	        // once instead of waiting for the next broadcast.
	        updateSeekBar();
	        // Binding to a service that is already paused stops the blink timer, the same as the
	        // Paused broadcast handler does.
	        if (audioService.getState() == AudioService.PlaybackState.Paused) {
		        if (blinkController != null) {
			        blinkController.stop();
		        }	        
	        }

            // Three outcomes: an empty service playlist receives the activity's, a service
            // playlist that isSameAs the activity's replaces it so both fields point to one
            // object, and any other service playlist is left untouched.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    // Audio Service has an empty playlist. Give it the activity's playlist.
	                audioService.setPlaylist(playlist);
	                // The start offset is reset to 0 and auto play switched off before any play
	                // intent is sent.
	                audioService.startPosition = 0;
	                audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(currentPlaylist)) {
                    // If the playlists are the same, use the service playlist.
                    playlist = currentPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    // Update the recycler view with the service playlist.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // refreshOnConnect is true only on a fresh start; it is cleared once checked so a
                // reconnect never restarts playback. If the playlist is still null here the flag
                // survives and setupList handles it.
                if (refreshOnConnect) {
                    // Example: a stopped service, or one paused on a different playlist, starts
                    // track 0; a service that is playing, or paused on this same playlist, is left
                    // as it is.
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                       (audioService.isPaused() && !samePlaylist))
                    {
	                    playTrack(0);
                    }
                    refreshOnConnect = false;
                }
            }

            // The indicators are drawn from the modes stored in preferences, read through
            // getShuffleMode and getRepeatMode, not from the service.
            updateShuffleIndicator(getShuffleMode());
	        updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag drops; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binds AudioCacheService and asks it for this screen's cache file as soon as the connection
     * arrives.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

	        cacheService.requestCache("Audio203841_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
	        // cacheLoader is dropped with the bound flag, while cacheService keeps its reference.
	        cacheLoader = null;
        }
    };
	
	// Updates the progress on the seekbar.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every 1000 ms only while the service reports playing, so after a
			// pause or stop the chain ends with at most one more run.
			if (audioService != null) {
				if (seekBar != null) {
					int current = audioService.getPosition();
					// A position of -1 means the service has none, and the time text then reads
					// 0:00.
					if (current != -1) {
						seekBar.setProgress(current);
						setCurrentTime(TimeFormatter.format(current));
					} else {
						seekBar.setProgress(current);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203841_activity_title);
    }

    @Override
    protected void setContentView() {
	    setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentChecker about the parent named "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent activities come from the activity_000_classes string
        // array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being handed over; onPause sets the flag back
        // to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds share text for one item: the title, then artist, album and year in brackets joined by
     * commas, then the uri when shouldShareUri allows, all wrapped in the listening_to string.
     * Example: title "T", empty artist, album "B", year "Y" gives "T (B, Y)". A blank title uses
     * the uri alone instead, and a null item gives listening_to with an empty argument.
     */
    private String buildListeningText(AudioItem item) {
        String listeningText = "";
        if (item != null) {
            listeningText = item.title;
            if (listeningText != null && listeningText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets appear only when at least one of artist, album and year is
                // non-empty, and each present part after the first is preceded by ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    listeningText += " (";
                    if (hasArtist) {
                        listeningText += artist;
                        if (hasAlbum) {
                            listeningText += ", " + album;
                        }
                        if (hasYear) {
                            listeningText += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            listeningText += album;
                            if (hasYear) {
                                listeningText += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                listeningText += year;
                            }
                        }
                    }
                    listeningText += ")";
                }
                // The uri is appended after the bracketed part only when the title is non-empty;
                // the branch below uses the uri in place of a blank title.
                if (item.shouldShareUri()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";  // add separator
                    }
                    listeningText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    listeningText = item.uri;
                } else {
                    listeningText = "";
                }
            }
        }
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Write-external-storage step of the set-as flow for request code 1, 2 or 3. With the
     * permission granted it calls setTrackAs at once; otherwise it records the request and either
     * shows a rationale dialog first or requests the permission directly, and
     * onRequestPermissionsResult finishes the job with the recorded index.
     */
    private void handleStorageAccess(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio203841.this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                   PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                   Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // OK requests the permission with the recorded code; Cancel, any other button and
                // cancelling the dialog clear the pending request.
                showConfirmDialog(
                   getString(R.string.file_save_permission_request),
                   new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           switch (which) {
                               case DialogInterface.BUTTON_POSITIVE:
                                   ActivityCompat.requestPermissions(Audio203841.this,
                                       new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                       pendingRequestCode);
                                   break;
                               case DialogInterface.BUTTON_NEGATIVE:
                               default:
                                   pendingRequestCode = -1;
                                   pendingTrackIndex = -1;
                                   break;
                           }
                       }
                   },
                   new DialogInterface.OnCancelListener() {
                       @Override
                       public void onCancel(DialogInterface dialog) {
                           pendingRequestCode = -1;
                           pendingTrackIndex = -1;
                       }
                   }
                );
            } else {
                // Ask the user for permission.
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {
            // Code 1 maps to ringtone, 2 to notification and 3 to alarm; any other code does
            // nothing, and the pending pair is cleared in every case.
            switch (requestCode) {
                case 1:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file under the given age limit;
     * the receiver's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED branches handle the outcome.
     */
    private void loadPlaylist(long maxSaveAgeMillis)
    {
        Intent intent = new Intent(
           "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203841.PlaylistManager.action.LOAD",
           null, this, Audio203841_PlaylistManager.class);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME",
           "Audio203841_playlist.json");
        // Maximum age of a saved playlist that may still be used.
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.MAX_AGE_MILLISECS",
           maxSaveAgeMillis);
        startService(intent);
    }

    /**
     * Called by the fetch listeners and by AssetErrorRunnable; it clears the task, pending item
     * and tags at once and posts the dialog work to handler so it runs on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackResult info)
    {
        trackInfoTask = null;
        pendingItem = clearPendingItem();
        // Tags are copied into a local and cleared here, so each set of tags that a tag task read
        // appears in one dialog only.
        final TrackInfo tags = trackInfoTags;
        trackInfoTags = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Finished in background, dismiss dialog on foreground thread.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The check compares by reference with the object TrackResult.empty() returns;
                    // that object and null give the basic title only.
                    if (info != null && info != TrackResult.empty()) {
                        // Example: item title "Station" and song title "Song" give "Station", a
                        // blank line, then "Song"; an empty song title leaves the item title
                        // alone.
                        String NL = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + NL +
                               NL + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online; the
                        // listener counts, the peak, the maximum and the bitrate follow, one per
                        // line.
                        trackInfoShoutcast =
                           (info.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + NL +
                           getString(R.string.metadata_current_listeners,
                              info.currentListeners, info.uniqueListeners) + NL +
                           getString(R.string.metadata_peak_listeners,
                              info.peakListeners) + NL +
                           getString(R.string.metadata_max_listeners,
                              info.maxListeners) + NL +
                           getString(R.string.metadata_bitrate, info.bitrate)
                        ;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year come from the tags a tag task read; without them they
                    // are blank, so those rows are hidden by onPrepareDialog.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only retints the button with activeColor and keeps the drawable already set;
     * SEQUENTIAL and any other mode reset the shuffle drawable and tint it with inactiveColor. A
     * missing indicator view skips all of this.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode) {
        ImageButton indicator_shuffle =
           (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator_shuffle.setImageDrawable(getResources().getDrawable(
                       R.drawable.ic_shuffle_black_24dp));
                    indicator_shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator_shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator_shuffle.setImageDrawable(getResources().getDrawable(
                       R.drawable.ic_shuffle_black_24dp));
                    indicator_shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity playlist and the service playlist, redraws the
     * indicator, stores the mode name under PLAYLIST_MODE and shows toast when it is non-empty.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode,
       String toast) {
        // Set shuffle mode for the activity playlist
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Set shuffle mode for the playlist of the Audio Service. If the service playlist
        // has the same tracks as the activity playlist, it is not shuffled again.
        Playlist servicePlaylist = (audioService != null ?
           audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.PlaylistMode.SHUFFLE) {
                // When serviceConnection has made both fields point to one object, the shuffle
                // above already reordered it; the hasSameOrder check lets that playlist skip a
                // second shuffle.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);
        // Save to Shared Preferences
        SharedPreferences settings = getSharedPreferences(
           "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioActivity",
           MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                   playlistMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF shows the repeat icon in inactiveColor, ONE_TRACK the repeat-one icon in activeColor and
     * ALL_TRACKS the repeat icon in activeColor; any other value falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator_repeat =
           (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(
                       R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(
                       R.drawable.ic_repeat_one_black_24dp));
                    indicator_repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(
                       R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(ThemeUtils.resolveColor(this,
                        R.attr.colorPrimary));
                    indicator_repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator_repeat.setImageDrawable(getResources().getDrawable(
                       R.drawable.ic_repeat_black_24dp));
                    indicator_repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike setPlaylistMode, this passes the mode to the service through
     * audioService.setRepeatMode rather than through the service playlist, then stores REPEAT_MODE
     * and shows toast when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
       String toast) {
        // Set RepeatMode first for the Audio Service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences(
           "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioActivity",
           MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                   repeatMode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The stored preference wins: valueOf reads the saved name, with OFF when nothing is stored.
     * Because valueOf never returns null, the playlist and service fallbacks below run only when
     * settings is null, and a stored name that is not a RepeatMode constant throws
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(
           "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioActivity",
           MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
               settings.getString("REPEAT_MODE",
                  Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, using the key PLAYLIST_MODE and SEQUENTIAL when nothing is
     * stored.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(
           "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioActivity",
           MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.PlaylistMode.valueOf(
               settings.getString("PLAYLIST_MODE",
                  Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Below API 23 (M) there is no runtime check for writing system settings, so true is returned;
     * from M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Records the request and explains why write-settings access is needed; OK opens the system
     * screen with request code 50, and onActivityResult continues with handleStorageAccess once
     * access has been granted.
     */
    private void writeSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(
           getString(R.string.write_settings_permission_request),
           new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                   switch (which) {
                       case DialogInterface.BUTTON_POSITIVE:
                           // Open the system screen for the write settings permission
                           Intent i = new Intent(
                              Settings.ACTION_MANAGE_WRITE_SETTINGS);
                           // The package uri points the system settings screen at this app's own
                           // package.
                           i.setData(Uri.parse("package:com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot"));
                           startActivityForResult(i, 50);
                           break;
                       case DialogInterface.BUTTON_NEGATIVE:
                       default:
                           pendingRequestCode = -1;
                           pendingTrackIndex = -1;
                           break;
                   }
               }
           },
           new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                   pendingRequestCode = -1;
                   pendingTrackIndex = -1;
               }
           }
        );
    }

    /**
     * One listener serves both buttons, so callers switch on BUTTON_POSITIVE and BUTTON_NEGATIVE,
     * and the cancel listener covers dismissal by cancel such as the back key.
     */
    private void showConfirmDialog(
       String message,
       DialogInterface.OnClickListener listener,
       DialogInterface.OnCancelListener cancelListener)
    {
        new android.app.AlertDialog.Builder(this)
           .setMessage(message)
           .setPositiveButton(android.R.string.ok, listener)
           .setNegativeButton(android.R.string.cancel, listener)
           .setOnCancelListener(cancelListener)
           .create()
           .show();
    }

    private void updatePlayPauseButtons(boolean playing) {

        // The pause button shows only when the caller reports playing and the service holds this
        // playlist; example: playing true while the service is on another playlist still shows the
        // play button.
        final boolean showingPlayButton = !(playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showingPlayButton) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!showingPlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the one on screen; null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * True when html is non-null and differs from lastBadHtml; while lastBadHtml is null, any
     * non-null value counts as new.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Picks the active and inactive colors and tints the controls with them. An argument of -1
     * means no swatch color: the active color then comes from the toolbar theme's foreground, or
     * keeps its current value when the theme attribute is absent.
     */
    private void applyThemeColors(int swatchTextColor)
    {
        // Tint the controls in the same color as the toolbar text color.
        if (swatchTextColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this,
               R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            activeColor = swatchTextColor;
        }

        // Example: with a swatch color given and no toolbar_theme attribute, both colors equal the
        // swatch color; with a theme, getInactiveColor derives the inactive one from the theme and
        // the active color.
        inactiveColor = activeColor;
        // Inactive indicators may take their own color from the toolbar theme; otherwise
        // they use the active color.
        int themeId = ThemeUtils.getAttributeResourceId(this,
           R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), activeColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

	    TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(activeColor);
		}

	    text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(activeColor);
		}

	    img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

	    img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in inactiveColor here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to activeColor when their mode is on.
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

	    text = (TextView) findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(activeColor);
		}
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int swatchTextColor) {
        // A background color of -1 leaves the controls bar as it is, while the text color is
        // applied in every case.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout media_controls =
               (LinearLayout) findViewById(R.id.music_controls);
            if (media_controls != null) {
                media_controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not live and, for ringtones, a phone radio is present; the first failure shows a
     * long toast. Only when every check passes is SetRingtoneService started with the item, the
     * playlist folder and the type.
     */
    private void setTrackAs(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ?
                   playlist.getItem(index) : null;
                if (item != null) {
                    // Live streams can't be set as any sound, and only the ringtone type needs a
                    // phone radio; notification and alarm sounds skip that check.
                    if (item.source.isLive()) {
                        Toast.makeText(this, getString(
                           R.string.unable_to_set_live_stream,
                              getTypeName(ringtoneType)),
                                 Toast.LENGTH_LONG).show();
                    } else if (!isCellularAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                           R.string.unable_to_set_ringtone_on_wifi,
                              Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.AUDIO_ITEM",
                           item);
                        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.AUDIO_FOLDER",
                           playlist.folder);
                        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.RINGTONE_TYPE",
                           ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                   R.string.error_no_playlist,
                      Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True unless TelephonyManager reports PHONE_TYPE_NONE; without a TelephonyManager it stays
     * true. onCreateContextMenu uses it to hide the ringtone entry as well.
     */
    private boolean isCellularAvailable() {
        boolean available = true;
        TelephonyManager telephonyManager =
           ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null) {
            available = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return available;
    }

    /**
     * Tests only that the service holds a playlist that isSameAs this one, not that audio is
     * playing; callers such as updatePlayPauseButtons check playing separately, and a null service
     * or playlist gives false.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                result = true;
            }
        }
        return result;
    }

    private void setCurrentTime(String formattedTime) {
	    // Looks the view up once and caches it, which also makes timeCurrent available to the
	    // blink runnable.
	    if (timeCurrent == null) {
		    timeCurrent = (TextView) findViewById(R.id.time_current);
	    }
		if (timeCurrent != null) {
			timeCurrent.setText(formattedTime);
		}
	}

    private void setTotalTime(String formattedTime) {
	    if (timeTotal == null) {
		    timeTotal = (TextView) findViewById(R.id.time_total);
	    }
		if (timeTotal != null) {
			timeTotal.setText(formattedTime);
		}
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the saved state and the Stopped
        // handling see the latest title.
        statusText = text;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
	    if (trackTitle != null) {
		    trackTitle.setText(text);
	    }
    }

    /**
     * Yields "audio_event" every time.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other type throws
     * IllegalArgumentException, so setTrackAs must receive only those three.
     */
    private String getTypeName(int ringtoneType) {
        String ringtoneTypeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                   ringtoneType);
        }
        return ringtoneTypeName;
    }

    /********************************* Service **************************************/

    private void playTrack(int index) {
        // Selects index in the activity playlist, hands that playlist to the service and sends a
        // play intent carrying the index. When the adapter has no item at index or audioService is
        // null nothing is sent, but the selected index in the playlist has already changed.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter =
            (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            // Set playlist before starting service, so that track is ready to go
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                // Action and target class come from the service object, so the play intent is
                // addressed to the bound service's own class.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.TRACK_INDEX",
                   index);
                startService(intent);
	            // Clearing the cached title view makes the next updateSeekBar fetch the
	            // now-playing text from the service.
	            trackTitle = null;
                // The play intent is also used to bind when no connection exists yet; with one in
                // place only the controls are resynced.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Sync UI
	                updateSeekBar();
                }
            }
        }
    }

    // Hands the playlist to the service, keeping the service's current track when
    // the service plays the same tracks.
    private void setServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the service's current track selected when
        // newPlaylist has the same tracks, by finding that track again in newPlaylist. With no
        // service playlist at all, newPlaylist is handed over without these checks.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.reset();
                // When the service playlist neither matches the activity playlist nor isSameAs
                // newPlaylist, the method returns early and the service keeps its own playlist.
                if (!current.matches(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The stored index is trusted only if the item there is the service's current
                    // item; otherwise the current item is searched in newPlaylist, first as an
                    // item and then by uri. Example: index 3 stored but the playing item sits at
                    // index 5 of newPlaylist, so 5 is selected.
                    int currentIndex = current.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(current.getItem(currentIndex),
                        audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                // Fall back to the uri as identifier
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // -1 or any other invalid index leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied onto newPlaylist whenever the service
                // already had a playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /***************************** Playlist Manager ***********************************/

    private void expandPlaylist() {
        // Publishes a new expandable playlist description through the manager's static
        // setCurrentPlaylist, then asks the manager to expand the four track arrays into it and
        // save the result; the PLAYLIST_EXPANDED and ERROR_EXPANDING branches of the receiver stop
        // the animation started here.
        Intent intent = new Intent(
           "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203841.PlaylistManager.action.EXPAND",
           null, getApplicationContext(), Audio203841_PlaylistManager.class);
        // Set expandable playlist as current
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio203841/playlist_679366_672437_203841";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio203841_PlaylistManager.setCurrentPlaylist(builder.build());
        // Set up the array resource parameters
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILES_RES_ID",
           R.array.Audio203841_track_files);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TITLES_RES_ID",
           R.array.Audio203841_track_titles);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
           R.array.Audio203841_track_descriptions);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TRACK_TYPES_RES_ID",
           R.array.Audio203841_track_types);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME",
           "Audio203841_playlist.json");
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
           true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Sets the manager's current playlist to this activity's playlist and then sends SAVE with the
     * same file name that loadPlaylist and expandPlaylist use.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
           "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203841.PlaylistManager.action.SAVE",
           null, this, Audio203841_PlaylistManager.class);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME",
           "Audio203841_playlist.json");
        Audio203841_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /*********************************** Playlist **************************************/

    private void setupList() {
        // Attaches the playlist to the list, creating the adapter on first use and swapping its
        // playlist later, scrolls to the saved row, and on a fresh start plays track 0 when the
        // service is idle.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                   new PlaylistAdapter(
                         this,
                         this,
                         this,
                         playlist,
                         R.layout.audio_list_row_audio203841
                   ));
            } else {
                // Replace the playlist reference in the adapter
                PlaylistAdapter adapter =
                   (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore list position.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                // The row comes from the activity's own preferences written by saveListPosition,
                // with row 0 when none was saved.
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Mirrors the check in serviceConnection: whichever of the two runs first with both
            // the playlist and the service ready decides and clears refreshOnConnect, so track 0
            // is started at most once per fresh start.
            if (refreshOnConnect && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() ||
                   (audioService.isPaused() && !samePlaylist))
                {
                    // if the service is stopped, or it's paused
                    // and this isn't the same playlist, then play
                    playTrack(0);
                }
                refreshOnConnect = false;
            }
        }
    }

    /**
     * Returns null so callers can clear the field and assign in one statement, as in pendingItem =
     * clearPendingItem().
     */
    private AudioItem clearPendingItem() {
        pendingItem = null;
        return null;
    }

    /**
     * Returns null for the same one-statement pattern, trackInfoTask = clearTrackInfoTask().
     */
    private TrackInfoLoader clearTrackInfoTask() {
        trackInfoTask = null;
        return null;
    }

    /************************* UI Updates ********************************************/

    private void startRefreshAnimation() {
        // Expanding the refresh action view shows its progress; without the menu item the request
        // is kept in startProgressWhenReady and replayed by onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);  // animate progress
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Collapses the action view when it exists and clears any remembered request in either
        // case.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);  // stop animation
        }
        startProgressWhenReady = false;
    }

    private void saveListPosition() {
        // Save the list index so that it can be restored.
        if (layoutManager != null) {
            // Example: with rows 4 to 9 fully visible, 4 is stored; with no fully visible row,
            // NO_POSITION becomes 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // Written to the activity's own preferences, separate from the shared mode file; the
            // player state name and the current index of the playlist are stored with the row.
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Save activity playlist state
                    if (playlist != null) {
                        editor.putString("playerState",
                           playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Pulls duration, position, title and play state from the service when it holds this playlist,
     * and otherwise disables the bar. Each call installs the seek listener anew and, while the
     * service plays, schedules progressUpdater after 1000 ms.
     */
    private void updateSeekBar() {
	    seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
	            if (audioService.hasTrack()) {
		            seekBar.setMax(audioService.getDuration());
		            if (trackTitle == null) {
			            setTrackTitle(audioService.getNowPlayingText());
		            }
		            int current = audioService.getPosition();
					if (current != -1) {
						seekBar.setProgress(current);
						setCurrentTime(TimeFormatter.format(current));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int total =  audioService.getDuration();
					if (total != -1) {
						setTotalTime(TimeFormatter.format(total));
					} else {
						setTotalTime("0:00");
					}
		            if (audioService.isPlaying()) {
			            seekBar.postDelayed(progressUpdater, 1000L);
		            }
	            } else {
		            seekBar.setProgress(0);
	            }
	            seekBar.setOnSeekBarChangeListener(
	                new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek; progress set by code, such as progressUpdater or
					// broadcasts, arrives with fromUser false and is ignored. The time text
					// follows a drag even when the service is on another playlist.
					if (fromUser && audioService != null) {
		                if (isPlayingThisPlaylist()) {
							audioService.seekTo(progress);
		                }
						setCurrentTime(TimeFormatter.format(progress));
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
	            });
	            updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /************************* Context Menu ****************************************/

    @Override
    public void onCreateContextMenu(ContextMenu menu, int listIndex) {
	    // Every entry's item id is the list index, which onContextItemSelected reads back. The
	    // track info entry appears only when the row has an item, and the ringtone entry
	    // additionally needs a phone radio.
	    if (playlist != null) {
            if (playlist.isValidIndex(listIndex)) {
                AudioItem item = playlist.getItem(listIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(CONTEXT_GROUP_06, listIndex, 0,
                       R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (showRingtoneMenu) {
                    if (isCellularAvailable()) {
                        menu.add(CONTEXT_GROUP_01, listIndex, 0,
                            R.string.audio_context_menu_ringtone);
                    }
                }
                if (showNotificationMenu) {
                    menu.add(CONTEXT_GROUP_02, listIndex, 0,
                        R.string.audio_context_menu_notification_sound);
                }
                if (showAlarmMenu) {
                    menu.add(CONTEXT_GROUP_03, listIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
                }
                if (showShareMenu) {
                    menu.add(CONTEXT_GROUP_04, listIndex, 0,
                        R.string.audio_context_menu_share);
                }
            }
	    }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the list index set in onCreateContextMenu; -1 and unknown groups go to
        // the superclass.
        int listIndex = item.getItemId();
        if (listIndex != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_GROUP_01:
                    // Write-settings access is checked first and handleStorageAccess then handles
                    // storage permission; code 1 later maps to TYPE_RINGTONE, 2 to
                    // TYPE_NOTIFICATION and 3 to TYPE_ALARM.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            handleStorageAccess(1, listIndex);
                        } else {
                            writeSettingsPermission(1, listIndex);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_GROUP_02:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            handleStorageAccess(2, listIndex);
                        } else {
                            writeSettingsPermission(2, listIndex);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_GROUP_03:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            handleStorageAccess(3, listIndex);
                        } else {
                            writeSettingsPermission(3, listIndex);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_GROUP_04:
                    if (showShareMenu) {
                        // Share text for the row comes from buildListeningText, with the picked
                        // listening label used when that text is empty.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(listIndex);
                            if (audioItem != null) {
                                String listeningText = buildListeningText(audioItem);
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, ListeningLabels.getLabel(
                                      Audio203841.this, listeningLabelStyle));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT,
                                   listeningText);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                  Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_playlist,
                              Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_GROUP_06:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to choose and start the fetch task.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_GROUP_11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent starts AudioCacheService with the uri
                            // and autoplay true.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                // Let the cache service download and then play the track
                                Intent downloadIntent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.DOWNLOAD",
                                   null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI",
                                   audioItem.uri);
                                downloadIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.AUTOPLAY",
                                   true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_GROUP_12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                            // Same as group 11 but with autoplay false.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.DOWNLOAD",
                                   null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI",
                                   audioItem.uri);
                                downloadIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.AUTOPLAY",
                                   false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_GROUP_13:
                    // Cancelling needs the bound cache service; without it nothing is sent.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_GROUP_14:
                    // Play Track
                    playTrack(listIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case CONTEXT_GROUP_15:
                    // Play from the selected track
                    playTrack(listIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case CONTEXT_GROUP_16:
                    // Pause the selected track
                    if (audioService != null && playlist != null) {
                        // A pause is sent only when the service holds this playlist and the
                        // selected row is its current track; other rows are ignored.
                        boolean resume = isPlayingThisPlaylist() && playlist != null &&
                           playlist.isCurrentIndex(listIndex);
                        if (resume) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(),
                               null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_GROUP_17:
                    // Stop the selected track
                    if (audioService != null && playlist != null) {
                        // Same rule as the pause branch: stop is sent only for the current row of
                        // a service playing this playlist.
                        boolean resume = isPlayingThisPlaylist() && playlist != null &&
                           playlist.isCurrentIndex(listIndex);
                        if (resume) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(),
                               null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_GROUP_18:
                    // Rewind selected track to start, but keep current state
                    if (audioService != null && playlist != null) {
                        // For the current row of a service on this playlist, the service seeks to
                        // 0; in either case the cached progress of the row's uri is reset when the
                        // cache service is bound, and the list is redrawn when the seek or the
                        // cache update happened.
                        boolean resume = isPlayingThisPlaylist() && playlist != null &&
                           playlist.isCurrentIndex(listIndex);
                        boolean changed  = false;
                        if (resume) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            // Update cache
	                        if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(listIndex), 0);
                            }
                            changed = true;
                        } else {
                            // Update cache
                            if (cacheService != null) {
	                            cacheService.setProgress(playlist.getUri(listIndex), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case CONTEXT_GROUP_19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null) {
                            // Delete a cached file.
                            if (cacheService != null) {
                                cacheService.deleteDownload(audioItem.uri);
                            } else {
                                // Without a bound cache service the delete is sent as a DELETE
                                // intent to AudioCacheService.
                                Intent deleteIntent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.DELETE",
                                   null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI",
                                   audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Checks the submenu entries matching the stored modes every time the menu is prepared, so
     * they follow changes made through the indicator buttons; SEQUENTIAL checks the off entry and
     * any other shuffle mode the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                MenuItem playlistOption = shuffleModeSubMenu.findItem(
                    shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ?
                      R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (playlistOption != null) {
                    playlistOption.setChecked(true);
                }
            }
        }
        // Repeat mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatOption = repeatModeSubMenu.findItem(itemId);
                if (repeatOption != null) {
                    repeatOption.setChecked(true);
                }
            }
        }
	    return super.onPrepareOptionsMenu(menu);
    }

    /************************* Option Menu ****************************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the share action always visible with its icon, or removes it; the refresh item is
        // kept only when needRefreshAction is set, and a refresh that began before the menu
        // existed starts animating now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showOptionsShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                // Animate the refresh action while updating
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);  // remove from options menu
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onPause() {
        // Saves the list row each time the activity leaves the foreground, so setupList can scroll
        // back to it later.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        // On return from the stopped state an expandable playlist is refreshed: re-expanded when
        // its saved status is EXPANDED, reloaded with an 86400000 ms (24 hour) age limit when
        // SAVED, and left alone for any other status.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            // Re-expand or reload the playlist depending on its saved status.
            PlaylistStatus status =
               Audio203841_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /************************* Activity State ****************************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio203841_activity_title);
        // The controls bar is a ViewStub inflated with music_controls; an inflated id of NO_ID
        // leaves the inflated view with the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Every control sends its clicks to this activity, and onClick dispatches on the view id.
        if (playButton == null) {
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip measuring itself again when only its items
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (listeningLabelStyle == -1) {
            listeningLabelStyle = ListeningLabels.pickLabelId(this);
        }
        boolean loadingTrackInfo;
        // Restores what onSaveInstanceState wrote; loadingTrackInfo is true when a fetch was
        // pending or the details dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            loadingTrackInfo = pendingItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            loadingTrackInfo = false;
        }
        // Only a fresh start, with no saved state, may auto-play track 0; setupList and
        // serviceConnection act on this flag.
        refreshOnConnect = savedInstanceState == null;
        // With no load under way, an expandable playlist is requested from the manager and arrives
        // later through PlaylistManagerReceiver, while a plain playlist is built from the four
        // resource arrays and shown at once.
        if (!Audio203841_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio203841_track_types,
               R.array.Audio203841_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Use a saved playlist only while no track info is being shown or fetched
                loadPlaylist(!showingTrackInfo && !loadingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio203841/playlist_679366_672437_203841";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                   R.array.Audio203841_track_files,
                   R.array.Audio203841_track_titles,
                   R.array.Audio203841_track_descriptions,
                   R.array.Audio203841_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                setupList();
            }
        } else {
            // A load is already running: on a fresh start the flags are derived from the
            // resources, after recreation they keep their saved values, and the refresh animation
            // resumes while the manager is expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                   R.array.Audio203841_track_types,
                   R.array.Audio203841_track_files);
            }
            if (Audio203841_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // The controls start with colors from the toolbar theme; onToolbarSwatchReady may recolor
        // them later with a swatch color.
        applyThemeColors(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Request 50 is the system settings screen opened by writeSettingsPermission; when access
        // is now granted and a request is recorded, the flow continues into handleStorageAccess,
        // otherwise the record is dropped.
        switch (requestCode) {
            case 50: {
                // returning from system settings
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        handleStorageAccess(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Couldn't get settings access.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 come from handleStorageAccess; an empty grantResults array, which the
        // platform delivers when a request is interrupted, counts as a denial, and the pending
        // pair is reset whatever the code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle instanceState) {
        // Keys must match those read in onCreate, including LastBad7Html. The scroll offset is
        // taken from the live dialog view only while the dialog is showing, and pendingItem is
        // stored only when a fetch is pending.
        super.onSaveInstanceState(instanceState);

        if (pendingItem != null) {
            instanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        instanceState.putString("LastBad7Html", lastBadHtml);
        instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        instanceState.putString("TrackInfoTitle", trackInfoTitle);
        instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        instanceState.putString("TrackInfoArtist", trackInfoArtist);
        instanceState.putString("TrackInfoYear", trackInfoYear);
        instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instanceState.putString("TrackInfoDescription", trackInfoDescription);
        instanceState.putBoolean("StartProgressWhenActionReady",
                                 startProgressWhenReady);
        instanceState.putBoolean("NeedRefreshAction",
                                 needRefreshAction);
        instanceState.putBoolean("PlaylistIsExpandable",
                                 playlistExpandable);
        instanceState.putString("StatusText",
                                 statusText);
    }

    @Override
    protected void onStart() {
        // Binds the audio service unless a bind exists or is pending, binds the cache service,
        // registers the three receivers and then syncs the seek bar; a new bind triggers another
        // sync from serviceConnection when it arrives.
        super.onStart();
        // Get player type preference
        playerType = PodcastPreferences.getPlayerType(this);
        // Media controls
        if (!serviceBound && !serviceBinding) {
            // Bind to the audio service
            serviceBinding = true;
            // The bind intent carries the START action and player type 0, and BIND_AUTO_CREATE
            // creates the service when it isn't running.
            Intent intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.audio.action.START",
               null, this, AudioService.class);
            intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.PLAYER_TYPE",
               0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service; cacheConnection then requests this screen's cache
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Service receiver
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.STATE_CHANGED");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.POSITION_CHANGED");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.TRACK_CHANGED");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new Audio203841.AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }
        // SetRingtoneService receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio203841.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        // Playlist receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203841.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203841.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203841.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio203841.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
		updateSeekBar();
    }

    @Override
    protected void onStop() {
        // Undoes onStart group by group after saving an expandable playlist; trackTitle and
        // seekBar are cleared so they are looked up again after a restart, and the refresh
        // animation is stopped.
        super.onStop();
        // Save an expandable playlist unless it is already being saved.
        if (playlistExpandable) {
            // isSaving keeps a second SAVE from being sent while one is still running.
            if (!Audio203841_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        // Cancelling with interrupt allowed stops the cache sync, whose loops check isCancelled
        // between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Service connection
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbind audio cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Service Receiver
        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        // SetRingtoneService receiver
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        // Playlist receiver
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Controls
        trackTitle = null;
	    seekBar = null;
        // refresh activity bar
		stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished fetch, stops the blink timer and finally drops the service
        // reference, which has outlived onStop until now.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        audioService = null;
    }

    /********************************* Options Items **************************************/

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled false passes the item to the superclass; the shuffle cases set it false after
        // applying the mode, so the superclass receives those items too.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String title = "";
                // Prefers the service's now-playing text, skipped when empty or equal to no_track,
                // and appends the current item's uri when shouldShareUri allows; without a service
                // track it uses the playlist's current item through buildListeningText, and
                // finally the picked listening label.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title == null || title.length() == 0 ||
                           title.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    } else {
                        title = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (title.length() > 0) {
                            title += " ";  // add separator
                        }
                        title += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildListeningText(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to,
                       ListeningLabels.getLabel(Audio203841.this,
                          listeningLabelStyle));
                }
                Intent shareIntent =
                    new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                    title);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop:
                // Stop playing
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                       null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.repeat_mode_off: {
                // Repeat modes need an activity playlist; without one the item goes to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                // Set playlist ordering to shuffle
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track,
                   Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The row is saved before expanding so setupList can scroll back to it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /*********************************** Dialogs *********************************************/

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a managed dialog: for DIALOG_TRACK_INFO it fills the kept
        // view from the trackInfo fields, and for DIALOG_GETTING_TRACK_INFO it starts the
        // background fetch for pendingItem.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // Title
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title falls back to track_has_no_title; each row below has a
                    // heading, a line and a text, and all three are hidden when the row's text is
                    // null or empty.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    // Show artist line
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
                } else {
                    // Hide artist line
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

                // Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    // Show album line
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
                } else {
                    // Hide album line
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

                // Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    // Show year line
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
                } else {
                    // Hide year line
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

                // shoutcast
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    // Show shoutcast line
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
                } else {
                    // Hide shoutcast line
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

                // Description
                View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    // Show description line
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The offset is reapplied only when a description is shown, since that
                        // branch alone posts the scrollTo.
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once the view is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // Hide description line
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // For live items a uri equal to lastBadHtml, or a null uri, skips the fetch and shows
            // the basic info at once; otherwise a Fetcher runs with an InfoFetchListener.
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                if (item.source.isLive()) {
                    // Stream metadata is fetched in the background.
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        final Fetcher task =
                           new Fetcher(new InfoFetchListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingItem = item;
                    // Metadata of an asset or a file is read in the background.
                    final AssetInfoListener listener = new AssetInfoListener(this, item);
                    // Assets open through getAssets().openFd below the playlist folder when one is
                    // set. Example: folder "f" and uri "a.mp3" open "f/a.mp3", while a null or
                    // empty folder opens "a.mp3".
                    if (item.isAsset()) {
                        final AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ?
                               folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = clearTrackInfoTask();
                            pendingItem = clearPendingItem();
                            if (handler != null) {
                                handler.post(new AssetErrorRunnable(this, item));
                            }
                        }
                    } else {
                        // Other non-live items are read from their uri by a StreamTrackInfoTask
                        // sharing the same listener.
                        final StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no pending item there is nothing to fetch, so a posted runnable closes the
                // progress dialog.
                if (handler != null) {
                    handler.post(new MissingTrackRunnable(this));
                }
            }
        }
    }

    /**
     * Each managed dialog is built once and reused on later showings, with only onPrepareDialog
     * running again, until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                                  .setTitle(null)  // hide title; it's in the view
                                  .setView(trackInfoView)
                                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          // OK and cancel both clear showingTrackInfo, so the
                                          // saved state no longer marks the dialog as open.
                                          showingTrackInfo = false;
                                      }})
                                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                      @Override
                                      public void onCancel(DialogInterface dialog) {
                                          showingTrackInfo = false;
                                      }})
                                  .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops a running fetch and discards the dialog; with no task
                        // running the cancel only dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = clearTrackInfoTask();
                            pendingItem = clearPendingItem();
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /************************** Event Handlers ************************************/

    @Override  // OnTrackClickListener
    public void onTrackClick(int index) {
        // Negative indices, such as the -1 of RecyclerView.NO_POSITION, are ignored.
        if (index >= 0) {
            // Play Track
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override  // View.OnClickListener
    public void onClick(View view) {
	    if (view != null) {
		    int id = view.getId();
		    if (id == R.id.play) {
                // Play replaces the service playlist with the activity playlist and starts at the
                // playlist's current index, or at 0 when there is no playlist.
                if (audioService != null) {
                    // Set playlist first, replacing the service playlist with the
                    // activity playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                       null, this, audioService.getClass());
                    playIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.TRACK_INDEX",
                       playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.PLAYER_TYPE",
                       0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                       null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                // Stop playing
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                       null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Go to the previous track in the playlist
                if (isPlayingThisPlaylist()) {
                    Intent playIntent = new Intent(audioService.getPreviousAction(),
                       null, this, audioService.getClass());
                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                              Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // If playlist is playing, go to the next track.
                // Otherwise, if there is a playlist, advance and refresh the
                // recycler view.
                if (isPlayingThisPlaylist()) {
                    Intent playIntent = new Intent(audioService.getNextAction(),
                       null, this, audioService.getClass());
                    startService(playIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                       R.string.error_no_playlist,
                                       Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle playlist mode
                if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                       getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                       getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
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
                    default:
                        break;
                }
            }
        }
    }

    /*************************************** Classes **********************************************/

    // Listener for metadata read from an asset or a file. It's static to avoid a memory leak.
    static class AssetInfoListener
       extends AudioInfoListener<AssetFileDescriptor, TrackResult>
    {
        AssetInfoListener(Audio203841 activity, AudioItem item) {
            super(activity, item);
        }

        /**
         * Asset reads never consult lastBadHtml, so this answers false every time.
         */
        @Override
        protected boolean isNewBadHtml() {
            return false;
        }

        @Override
        protected void setLastBadHtml(String html) {
            Audio203841 activity = getActivity();
            if (activity != null) {
                activity.lastBadHtml = html;
            }
        }

        /**
         * A null result becomes TrackResult.empty(), which showTrackInfo treats like no stream
         * data, showing the basic title with any tags.
         */
        @Override
        public void onSuccess(TrackResult assetMetadata) {
            Audio203841 activity = getActivity();
            if (activity != null) {
                activity.showTrackInfo(getItem(), assetMetadata !=
                   null ? assetMetadata : TrackResult.empty());
            }
        }

        /**
         * On failure the progress dialog is removed without showing details, and the task and
         * pending item are cleared; a null activity drops the result.
         */
        @Override
        public void onFail() {
            Audio203841 activity = getActivity();
            if (activity != null) {
                activity.trackInfoTask = activity.clearTrackInfoTask();
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                activity.pendingItem = activity.clearPendingItem();
            }
        }
    }

    // Listener for stream metadata. It's static to avoid a memory leak.
    static class InfoFetchListener extends AudioInfoListener<String, TrackResult> {
        InfoFetchListener(Audio203841 activity, AudioItem item) {
            super(activity, item);
        }

        /**
         * Stream fetches ask the activity whether this item's uri differs from lastBadHtml.
         */
        @Override
        protected boolean isNewBadHtml() {
            Audio203841 activity = getActivity();
            return activity != null && activity.isNewBadHtml(getItem().uri);
        }

        @Override
        protected void setLastBadHtml(String html) {
            Audio203841 activity = getActivity();
            if (activity != null) {
                activity.lastBadHtml = html;
            }
        }

        @Override
        protected void onSuccess(TrackResult metadata) {
            Audio203841 activity = getActivity();
            if (activity != null) {
                activity.showTrackInfo(getItem(), metadata !=
                  null ? metadata : TrackResult.empty());
            }
        }

        @Override
        protected void onFail() {
            Audio203841 activity = getActivity();
            if (activity != null) {
                activity.trackInfoTask = activity.clearTrackInfoTask();
                activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                activity.pendingItem = activity.clearPendingItem();
            }
        }
    }

    // Shows the basic track info when the asset could not be opened.
    static class AssetErrorRunnable implements Runnable {
        private final Audio203841 activity;
        private final AudioItem item;

        AssetErrorRunnable(Audio203841 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * Shows the dialog with TrackResult.empty(), so only the title, tags and description can
         * appear.
         */
        @Override
        public void run() {
            activity.showTrackInfo(item, TrackResult.empty());
        }
    }

    // Closes the progress dialog when there is no track to read.
    static class MissingTrackRunnable implements Runnable {
        private final Audio203841 activity;

        MissingTrackRunnable(Audio203841 activity) {
            this.activity = activity;
        }

        /**
         * Removes the progress dialog, which would otherwise stay open with no fetch behind it.
         */
        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

    // Synchronizes the cache state of the playlist items with the playback state.
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * Must be set before execute, since doInBackground reads its fields without a null check.
         */
        Audio203841 activity;

        /**
         * Walks every playlist item and aligns the cache entries: downloaded flags are cleared
         * when the file is missing or external sync is not allowed, queued items start downloading
         * when auto-download is allowed, and PLAYING or STREAMING states become STOPPED unless the
         * item is the service's current track. Returns true when any entry changed.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            boolean refresh = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepFiles = NetworkUtils.isExternalSyncAllowed();
                boolean download = NetworkUtils.isAutoDownloadAllowed();
                if (activity.audioService != null) {
                    // Update playlist based on service state and position
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean matches = activity.playlist.isSameAs(servicePlaylist);
                    // When the service holds another playlist, matches is false and serviceItem is
                    // AudioItem.empty(), so no row is synced as the playing track.
                    AudioItem serviceItem = matches ? activity.audioService.getCurrentItem() :
                       AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean itemSame = item.matches(serviceItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // Clear the downloaded flag if the file is gone.
                                boolean hasDownload = cacheItem.downloaded;
                                if (hasDownload) {
                                    // Example: with keepFiles false the downloaded flag is cleared
                                    // even when the file exists; with keepFiles true it stays only
                                    // if getPath(uri) names an existing file.
                                    boolean hasFile = keepFiles && activity.cacheService != null &&
                                       uri != null && uri.length() > 0 &&
                                          new File(activity.cacheService.getPath(uri)).exists();
                                    if (!hasFile) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        refresh = true;
                                    }
                                }
                                // If in QUEUED state, and user wants to auto-download, start it.
                                CacheItem.CacheState state = cacheItem.state;
                                if (download && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else {
                                    // A track marked as playing or streaming that the
                                    // service isn't playing is set to stopped.
                                    if (state == CacheItem.CacheState.PLAYING ||
                                           state == CacheItem.CacheState.STREAMING)
                                    {
                                        // Example: a row left as PLAYING from earlier is set to
                                        // STOPPED once the service is on another playlist or
                                        // another track.
                                        if (!matches || !itemSame) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                            refresh = true;
                                        }
                                    }
                                }
                            }
                            // If this is the item being played by the service, then
                            // synchronize its status.
                            if (matches && itemSame) {
                                // The service's current row becomes STREAMING or PLAYING while
                                // playing and PAUSED while paused; a stopped service leaves it as
                                // the steps above set it.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service. So synchronize only the downloaded flags with the
                    // presence of the files.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean hasDownload = cacheItem.downloaded;
                                if (hasDownload) {
                                    boolean hasFile = keepFiles && activity.cacheService != null &&
                                       uri != null && uri.length() > 0 &&
                                          new File(activity.cacheService.getPath(uri)).exists();
                                    if (!hasFile) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        refresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return refresh;
        }

        @Override
        protected void onPostExecute(Boolean refresh) {
            // A cancelled task never redraws; otherwise the list is redrawn only when
            // doInBackground reported a change.
            if (!isCancelled() && refresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // Receives playlist broadcasts.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // samePlaylist is computed before playlist is replaced, so it tells whether the
            // service had no playlist or one that isSameAs the old activity playlist.
            if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203841.PlaylistManager.broadcast.PLAYLIST_LOADED"
                   .equals(action)) {
                // Playlist loaded
                boolean samePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSameAs(playlist));
                // Keep the user's playlist modes for the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                // The loaded playlist comes from the manager's static current playlist; it
                // receives the stored modes, goes to the service through setServicePlaylist, is
                // shown and is saved again.
                Playlist loadedPlaylist = Audio203841_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Replace activity playlist with loaded one
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(getShuffleMode());
	                updateRepeatIndicator(getRepeatMode());
	                savePlaylist();
                    // When samePlaylist held, the service is also handed the loaded object
                    // directly.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
	                updateSeekBar();

	                // A service found paused on this playlist stops the blink timer, as the Paused
	                // broadcast would.
	                if (audioService != null && isPlayingThisPlaylist()) {
		                if (audioService.getState() == AudioService.PlaybackState.Paused) {
			                if (blinkController != null) {
				                blinkController.stop();
			                }
		                }
	                }
                }
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                   .equals(action)) {
                // Tried to load a playlist, but it wasn't there
                expandPlaylist();
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203841.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                   .equals(action)) {
                // Expanded playlist
                boolean samePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSameAs(playlist));
                // Keep the user's playlist modes for the expanded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();

                // Same steps as PLAYLIST_LOADED except that no SAVE is sent here, since
                // expandPlaylist already asked the manager to save after expanding; the refresh
                // animation stops even when no playlist arrived.
                Playlist expandedPlaylist = Audio203841_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // Replace activity playlist with expanded one
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setServicePlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(getShuffleMode());
	                updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203841.PlaylistManager.broadcast.PLAYLIST_SAVED"
                   .equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203841.PlaylistManager.broadcast.ERROR"
                   .equals(action)) {
                // Only ERROR_EXPANDING has an effect, ending the refresh animation; a status name
                // that is not a PlaylistStatus constant makes valueOf throw.
                String playlistStatus = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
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

    // Receives audio service broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service holds a different playlist, so the
            // controls follow only this screen's own playlist.
            if (isPlayingThisPlaylist()) {
                if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.STATE_CHANGED"
                       .equals(action)) {
                    // The playback state has changed
                    String state = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.STATE");
                    intent.getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.PLAYER_TYPE",
                       0);
                    // The state extra must be the name of a PlaybackState constant; a null or
                    // unknown value makes valueOf throw.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        // Preparing shows the pause button, resets the bar to 0 and the time to
                        // 0:00, and starts the blink timer once the time view is known.
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null) {
                                if (timeCurrent != null) {
                                    blinkController.start();
                                    timeCurrent.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        // A stop resets the bar and time, shows the play button and clears the
                        // title unless it already reads no_track.
                        case Stopped: {
		                    if (seekBar == null) {
			                    seekBar = (SeekBar) findViewById(R.id.seekbar);
		                    }
		                    if (seekBar != null) {
			                    seekBar.setProgress(0);
		                    }
		                    setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                if (timeCurrent != null) {
                                    blinkController.start();
                                    timeCurrent.setVisibility(View.VISIBLE);
                                }
                            }
		                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
			                    setTrackTitle("");
		                    }
                            break;
                        }
                        // updateSeekBar re-reads duration and position and schedules
                        // progressUpdater again.
                        case Playing: {
	                        updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null) {
                                if (timeCurrent != null) {
                                    blinkController.start();
                                    timeCurrent.setVisibility(View.VISIBLE);
                                }
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.stop();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Update the list rows
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	                if (adapter != null) {
		                adapter.notifyDataSetChanged();
	                }
                } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.POSITION_CHANGED"
                       .equals(action)) {
		            // Position updates move the bar only once seekBar has been found.
		            if (seekBar != null) {
                        int position = intent.getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.SEEK_POSITION",
                           0);
			            seekBar.setProgress(position);
			            setCurrentTime(TimeFormatter.format(position));
		            }
                } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.NOW_PLAYING_TEXT_CHANGED"
                       .equals(action)) {
                    // Update now playing text
                    String nowPlayingText = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.NOW_PLAYING_TEXT");
                    // Example: an empty text shows no_track, while a text arriving when the
                    // service is Stopped and the title is not no_track becomes an empty title,
                    // matching the Stopped handling.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped && statusText != null &&
                           !statusText.equals(getString(R.string.no_track)))
                    {
	                    nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.TRACK_CHANGED"
                       .equals(action)) {
                    // Nothing to do when the track changes.
                } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.ERROR"
                       .equals(action)) {
                    String errorMessage = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.ERROR_MESSAGE");
                    // An error message replaces the title; a missing message leaves the title
                    // unchanged.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Receives AudioCacheService broadcasts
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receives SetRingtoneService broadcasts
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.RINGTONE_SET"
                   .equals(action)) {
                // Nothing to update when the ringtone is set.
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.ERROR"
                   .equals(action)) {
                // Errors are not shown here.
            }
        }
    }

}
