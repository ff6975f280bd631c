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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for the playlist rows; refreshList hands it to the PlaylistAdapter for
 * those roles.
 */
public class Audio243781
        extends AndromoActivity 
        implements View.OnClickListener,
                    PlaylistAdapter.OnTrackClickListener,
                    PlaylistAdapter.ContextMenuListener
{
    /**
     * Only used to build the event name: "Audio".toLowerCase() + "_event" gives "audio_event".
     */
    private static final String LISTEN_EVENT_CATEGORY = "Audio";

    private static final String PACKAGE_NAME = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot";
    private static final String LISTING_ID = "Audio243781";
    /**
     * Set as the builder path both when the playlist is built directly in onCreate and when
     * expandPlaylist prepares one for the manager, so the two ways of creating the playlist share
     * the same path.
     */
    private static final String PLAYLIST_ID = "Audio243781/playlist_679366_672437_243781";
    /**
     * Both file names derive from LISTING_ID, giving "Audio243781_playlist.json" for the playlist
     * file passed to every load, expand and save request, and "Audio243781_cache.dat" for the
     * cache file requested when the cache service connects.
     */
    private static final String PLAYLIST_FILENAME = LISTING_ID + "_playlist.json";
    private static final String CACHE_FILENAME = LISTING_ID + "_cache.dat";

    /**
     * Both keys store an enum constant's name() in the PREFS_NAME preferences and are read back
     * with valueOf, which throws on an unknown name, so a stored value must stay a valid constant
     * name.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";   
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";   

    /**
     * Named preferences for shuffle and repeat modes; list position and player state go to the
     * activity's own getPreferences store instead.
     */
    private static final String PREFS_NAME = PACKAGE_NAME + ".AudioActivity";

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; the
     * progress dialog's preparation is what starts the info fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; storage
     * permission requests use the request type 1 to 3 as their code instead.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * The group id picks the action in onContextItemSelected, while the menu item id carries the
     * playlist position of the row the menu was opened on.
     */
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_STOP_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_AGAIN = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it with the
     * "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean sEnabled = true;

    
    // Saved settings ---------------------------------------------------------

    private String statusText;
    /**
     * Stored from onToolbarSwatchReady whenever a real color (not -1) arrives, and painted onto
     * the music controls bar.
     */
    private int toolbarColor;
    
    
    // Services ---------------------------------------------------------------

    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected; serviceBinding is set when bindService
     * is called so onStart does not bind a second time while a connection is pending, and both
     * clear in onStop.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when the cache service connects; cacheBound gates the unbind in onStop and the bind in
     * onStart.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    
    private AudioCacheStore cacheLoader;
    /**
     * Cancelled and cleared in onStop so a sync never outlives the bound services it reads.
     */
    private CacheSyncTask cacheSyncTask;
    
    /**
     * Registered in onStart for the ringtone service's broadcasts and unregistered in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    
    // UI elements ------------------------------------------------------------

    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Looked up again in updateControls on every call and nulled in onStop, which also ends the
     * progressUpdater chain.
     */
    private SeekBar seekBar;
    
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Doubles as a flag: updateControls copies the service's now-playing text into the title only
     * while this is null, so playTrack and onStop null it to force a fresh title on the next
     * update.
     */
    private TextView titleView;
    
    /**
     * Assigned in onCreate; several handlers call recyclerView.getAdapter() without a null check,
     * so it must exist in the layout.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Inflated each time the track info dialog is created, then read by onPrepareDialog to fill it
     * and by onSaveInstanceState to read its scroll offset.
     */
    private View trackInfoView;
    
    /**
     * Kept only when the menu keeps its refresh entry; null otherwise, in which case
     * showRefreshItem defers the progress display.
     */
    private MenuItem refreshItem;

    
    // State variables --------------------------------------------------------

    private boolean expandable;
    /**
     * True only on a fresh start; refreshList or the service connection consumes it once to
     * auto-start track 0.
     */
    private boolean needsRefresh;
    /**
     * Set when a configuration-change instance is retained and cleared again in onPause.
     */
    private boolean retained;
    /** Show the refresh progress as soon as the refresh item exists */
    private boolean startProgressWhenReady;
    /** Whether the options menu keeps the refresh item */
    private boolean needRefreshAction;
    
    /**
     * The list shown on screen; after onServiceConnected finds the service on the same playlist,
     * this becomes the service's own instance.
     */
    private Playlist playlist;

    /**
     * Registered in onStart for the playlist manager's load, expand, save and error broadcasts.
     */
    private PlaylistManagerReceiver playlistReceiver;
    
    // Blinker ----------------------------------------------------------------

    private boolean blinkOn = false;

        
    // Updating
    private final Handler handler = new Handler();

    // Save track info state
    boolean showingTrackInfo;
    /**
     * The track info dialog's content; each field is filled before showDialog and written to the
     * instance state so the dialog can be rebuilt after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    /**
     * Holds the stream status block built by fillTrackInfo; empty for files, which hides that
     * section of the dialog.
     */
    String trackShoutcast;
    String trackDescription;
    /**
     * Scroll offset of the dialog's description, saved from the live view and reapplied by a
     * posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; saved as a parcelable so a recreated activity can restart
     * the fetch when the progress dialog is prepared again.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared once a result arrives.
     */
    TrackInfoLoader infoTask;
    /**
     * Volatile because fetch callbacks write it; it holds the last stream URL whose status page is
     * not to be fetched again, and isNewHtml compares against it.
     */
    volatile String lastHtml;
        
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int rotation = -1;

    /**
     * -1 means no label chosen yet; onCreate picks one once, and share texts fall back to it.
     */
    int listeningLabel = -1;

    
    // State tweaks -----------------------------------------------------------

    private boolean ringtoneEnabled = true;
    /**
     * Gate both the context menu entries and the matching actions in onContextItemSelected.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    /** Ringtone request waiting for a permission */
    private int pendingType = -1;
    /**
     * Request waiting on a dialog or permission result; -1 in both means none pending.
     */
    private int pendingIndex = -1;

    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so repeated mode changes replace its text instead of creating
     * new toasts.
     */
    private Toast toast = null;

    
    // UI settings ------------------------------------------------------------
    
    /** Paint color for active icons */
    private int activeColor = 0xdfffffff;
    /** Paint color for inactive icons */
    private int inactiveColor = 0xdfffffff;
    
    /** Show a Share context menu item? */
    private boolean shareEnabled = true;
    /** Add the Share menu item to Action Bar? */
    private boolean shareInActionBar = true;


    
    // Constants --------------------------------------------------------------

    private static String getEventName() {
        // Returns "audio_event" for the "Audio" category.
        return LISTEN_EVENT_CATEGORY.toLowerCase() + "_event";
    }


    /**
     * Builds the share text for an item, always wrapped in the listening_to format string; a null
     * item gives that string around "".
     */
    private String buildListeningText(AudioItem item) {
        String sharedText = "";
        
        if (item != null) {
            sharedText = item.title;
            if (sharedText != null && sharedText.length() > 0) {
                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;

                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length () > 0;

                // Parentheses appear only when at least one of album, artist and year is
                // non-empty, in that order and comma separated. Example: title "Song", album "A",
                // no artist, year "1999" gives "Song (A, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    sharedText += " (";
                    if (hasAlbum) {
                        sharedText += album;
                        if (hasArtist) {
                            sharedText += ", " + artist;
                        }
                        if (hasYear) {
                            sharedText += (", " + year);
                        }
                    } else if (hasArtist) {
                        sharedText += artist;
                        if (hasYear) {
                            sharedText += (", " + year);
                        }
                    } else if (hasYear) {
                        sharedText += year;
                    }
                    sharedText += ")";
                }
                // When the item asks to share its URI, it follows the text after one space, e.g.
                // "Song (A, 1999) " plus the URI.
                if (item.shouldShareUri()) {
                    if (sharedText.length() > 0) sharedText += " ";
                    sharedText += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                sharedText = item.uri;
            } else {
                sharedText = "";
            }
        }

        return getString(R.string.listening_to, sharedText);
    }
    
    
    // Handling permissions for setting ringtone ------------------------------

    /**
     * Check the storage permission and set the ringtone once it is granted.
     * 
     * @param type The request type: 1 ringtone, 2 notification, 3 alarm
     * @param index The index into the playlist
     */
    private void requestStoragePermission(int type, int index) {
        // Recorded first because the rationale dialog, the permission result callback and
        // onActivityResult all read the request from these fields rather than from parameters.
        pendingType = type;
        pendingIndex = index;
        
        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasPermission = permissionCheck == PackageManager.PERMISSION_GRANTED;

        if (!hasPermission)  {
            // The rationale dialog appears only when the system says an explanation is due; its OK
            // button then issues the same request the else branch makes directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio243781.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing drops the pending request so a later
                                // unrelated result cannot act on it.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {  // We already have permission
            // The RingtoneManager type constants are non-zero, so 0 marks a request type other
            // than 1, 2 or 3, which sets nothing.
            int ringtoneType = 0;  // Use an illegal value (0) as flag
            
            switch (type) {
                case 1: ringtoneType = RingtoneManager.TYPE_RINGTONE; break;
                case 2: ringtoneType = RingtoneManager.TYPE_NOTIFICATION; break;
                case 3: ringtoneType = RingtoneManager.TYPE_ALARM; break;
            }
            if (ringtoneType != 0) setAsRingtone(index, ringtoneType);

            // Cleared after the immediate path too; this path never goes through
            // onRequestPermissionsResult.
            pendingType = -1;
            pendingIndex = -1;
        }
    }


    /**
     * Ask the user to allow writing system settings.
     * 
     * @param type The request type: 1 ringtone, 2 notification, 3 alarm
     * @param index The index into the playlist
     */
    private void requestSettingsPermission(int type, int index) {
        // The OK button opens the system write-settings page for this package; its result returns
        // to onActivityResult with REQUEST_WRITE_SETTINGS, which then continues with the storage
        // permission step using the pending fields.
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A "package:" URI so the settings screen opens on this app's own entry.
                        intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }


    private void showPermissionDialog(String message, 
            DialogInterface.OnClickListener listener, 
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that tells them apart by the which argument; back or
        // outside taps reach the cancel listener instead.
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Hand the track to the ringtone service.
     * 
     * @param index The index into the playlist
     * @param type The ringtone type, per RingtoneManager
     */
    private void setAsRingtone(int index, int type) {
        // Checks run in order: external storage mounted, playlist present, index valid and item
        // found, item not live, and for the ringtone type a phone radio; only when all pass is
        // SetRingtoneService started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot become a ringtone; the message names the requested kind
                    // through getRingtoneTypeName.
                    if (item.source.isLive()) {
                        Toast.makeText(
                                this, 
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), 
                                Toast.LENGTH_LONG
                        ).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this, 
                                R.string.unable_to_set_ringtone_on_wifi, 
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // The item, the playlist's folder and the ringtone type travel as intent
                        // extras; the service reports back through the broadcasts
                        // SetRingtoneReceiver listens for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(PACKAGE_NAME + ".SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra(PACKAGE_NAME + ".SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra(PACKAGE_NAME + ".SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(
                            this, 
                            R.string.error_could_not_get_selected_item, 
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this, 
                        R.string.error_no_playlist, 
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this, 
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), 
                    Toast.LENGTH_LONG
            ).show();
        }
    }


    /**
     * Maps a RingtoneManager type to its display name; any other value throws, so callers pass
     * only the three constants.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }


    // Playlist ---------------------------------------------------------------

    /**
     * Start loading the playlist.
     * 
     * @param maxAge The maximum age in milliseconds that the current 
     *               playlist file can be to skip updating it.
     */
    private void startPlaylistLoad(long maxAge) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand the playlist from its resources instead.
        Intent addIntent = new Intent(
                PACKAGE_NAME + ".Audio243781.PlaylistManager.action.LOAD", 
                null, 
                this, 
                Audio243781_PlaylistManager.class
                );
        addIntent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        addIntent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(addIntent);
    }


    /**
     * Expand the playlist from its resources
     */
    private void expandPlaylist() {
        // Uses the application context so the request does not hold this activity.
        Intent intent = new Intent(
                PACKAGE_NAME + ".Audio243781.PlaylistManager.action.EXPAND", 
                null, 
                getApplicationContext(), 
                Audio243781_PlaylistManager.class
                );
        // A bare playlist carrying the path, saved modes and owner class is placed in the
        // manager's static slot before the EXPAND request is sent, together with the ids of the
        // four resource arrays.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedPlaylistMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio243781_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID", R.array.Audio243781_track_files);
        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243781_track_titles);
        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243781_track_descriptions);
        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243781_track_types);
        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to write the playlist file itself after expanding, which is why the
        // EXPANDED handler does not call savePlaylist.
        intent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
        showRefreshItem();
    }
    

    /**
     * Refresh the playlist display 
     */
    private void refreshList() {
        // The adapter is created once with this activity for three of its arguments and the row
        // layout; later calls only swap in the current playlist.
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist, 
                        R.layout.audio_list_row_audio243781));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scrolls back to the first fully visible row saved by saveListState, or row 0 when
            // none was saved.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            // Auto-starts track 0 once per fresh start, only if the service is stopped or is
            // paused on another playlist. Example: service paused on this same playlist, nothing
            // starts; paused on another screen's list, track 0 starts.
            if (needsRefresh && playlist != null && audioService != null) {
                final boolean isSamePlaylist 
                        = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }


    /**
     * Hand the newly loaded playlist to the audio service, keeping the
     * service's current track where possible.
     */
    private void reconcilePlaylist(Playlist newList) {
        // Hands the service the new list unless the service is busy with another playlist; a
        // service without a playlist always receives it.
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the service's list matches the one shown before the reload, the index
                // mapping is skipped and the new list keeps its own current index.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newList)) {
                        // The service is on some other playlist, so it keeps that one untouched.
                        return;
                    }
                    // The service's index is trusted only when its item is still the service's
                    // current item; otherwise the current item is searched in the new list by
                    // item, then by URI. Example: index 3 holds the playing track, so 3 is kept.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An unfound item leaves index -1, which is not valid, so the new list's own
                    // current index stays.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state onto the new list before the service is
                // given it.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }


    /**
     * Start playing a track of this playlist.
     * 
     * @param index The index into the playlist
     */
    private void playTrack(int index) {
        // The local current index moves even when playback cannot start; the service is asked to
        // play only when the adapter has an item at that index and the service is connected.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Playback is started explicitly by the PLAY intent below, with the chosen index as
            // the TRACK_INDEX extra.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(), 
                    null, 
                    this, 
                    audioService.getClass()
                    );
            intent.putExtra(PACKAGE_NAME + ".extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateControls take the new track's
            // now-playing text.
            titleView = null;
            // If the connection was lost, the same play intent is used to bind again; otherwise
            // the controls refresh right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }


    /**
     * Get the saved repeat mode if available.
     * 
     * @return The repeat mode
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // Reads the stored constant name with OFF as the default.
        Playlist.RepeatMode mode = null;
        
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(
                    REPEAT_MODE_KEY, 
                    Playlist.RepeatMode.OFF.name()
                    ));
        }
        
        // Fallback order when no mode was read: the local playlist, then the service, then OFF.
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
     * Get the saved playlist mode if available.
     * 
     * @return The playlist mode
     */
    private Playlist.PlaylistMode getSavedPlaylistMode() {
        // Reads the stored constant name with SEQUENTIAL as the default; the fallback chain below
        // mirrors getSavedRepeatMode.
        Playlist.PlaylistMode mode = null;
        
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.PlaylistMode.valueOf(prefs.getString(
                    SHUFFLE_MODE_KEY, 
                    Playlist.PlaylistMode.SEQUENTIAL.name()
                    ));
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


    /**
     * SHUFFLE only recolors the button to the active color; every other mode resets the shuffle
     * icon and uses the inactive color.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * ONE_TRACK swaps in the repeat-one icon; ALL_TRACKS keeps the plain repeat icon but paints it
     * active; OFF and any other mode paint it inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Reads the modes from preferences rather than from the playlist, so the indicators follow
     * what was last saved.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedPlaylistMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }


    /**
     * Sets and, for SHUFFLE, reshuffles the local list; the service's list is reshuffled only when
     * its order differs from the local one, so a service already sharing the local list's order is
     * not shuffled a second time.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE 
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so an immediate getSavedPlaylistMode call already sees the
        // new mode.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        // Menu paths pass null, so only the indicator buttons produce a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * Applies the mode to the service, the local list and the indicator, then persists it the same
     * way as setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * The first call creates the single Toast; later calls only replace its text and show it
     * again.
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
     * Save the list scroll position and the playing state
     */
    private void saveListState() {
        // Nothing is saved before the layout manager exists; a position of -1, meaning no row is
        // fully visible, is stored as 0.
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    
                    // Player state and current track are stored only while a playlist exists.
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
     * Check if this playlist is the one the service is playing
     * 
     * @return True if so, otherwise false.
     */
    private boolean isPlayingPlaylist() {
        // True only when the service is bound and holds the same playlist as this screen;
        // receivers, controls and the seek bar all gate on it.
        return audioService != null 
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }
    
    
    // Settings permission ----------------------------------------------------

    private boolean canWriteSettings() {
        // Before Android M the permission is granted at install time, so only M and later need
        // Settings.System.canWrite.
        boolean canWriteSettings = true;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        
        return canWriteSettings;
    }


    /**
     * Check if the device has a phone radio.
     * 
     * @return True if it has telephony functionality, otherwise false
     */
    private boolean hasTelephony() {
        // Assumes a phone radio when no TelephonyManager is available; only PHONE_TYPE_NONE counts
        // as none.
        boolean hasTelephony = true;
        
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            final int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        
        return hasTelephony;
    }
    
    
    // Playlist ---------------------------------------------------------------

    /**
     * Display the refresh progress in the Action Bar
     */
    private void showRefreshItem() {
        // If the menu is not built yet, the flag makes onCreateOptionsMenu expand the refresh item
        // once it exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }


    /**
     * Hide the refresh progress
     */
    private void hideRefreshItem() {
        // Always clears the deferred flag so a later menu build does not show stale progress.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
        
    
    // Service handling -------------------------------------------------------

    private void updateControls() {
        // Disables the seek bar unless the service plays this playlist; otherwise syncs max,
        // position, times and title from the service, starts the once-per-second progressUpdater
        // while playing, reinstalls the seek listener and sets the play/pause buttons.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    
                    int position = audioService.getPosition();
                    // A position or duration of -1 from the service shows as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTime(TimeFormatter.format(position));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);   // 1 sec
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is still the
                        // service's; the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}

                });
                
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }


    private void updatePlayButtons(boolean playing) {
        // Exactly one of play and pause is visible: pause only while playing this playlist.
        final boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Views are looked up lazily and cached; a missing view is skipped quietly.
     */
    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }


    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }


    private void setTrackTitle(String text) {
        // statusText is stored even when the title view is missing, so the text still survives in
        // the saved state.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }


    /**
     * Rewinds the bar and time label without touching the service.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }


    /**
     * The blink runnable toggles the current-time label's visibility on each tick while paused.
     */
    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }


    private void stopBlinking() {
        // Restores visibility because the blink may have stopped with the label hidden.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Apply the control colors.
     * 
     * @param color The color for active controls, or -1 for the toolbar theme's
     */
    private void applyColors(int color) {
        // A color of -1 derives the active color from the toolbar_theme's foreground; a theme id
        // of 0 leaves the previous activeColor. The inactive color starts equal to the active one
        // and is derived from the same theme when available.
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeId), activeColor);
        }
        // Playback buttons and text get the active color; the shuffle and repeat indicators start
        // inactive until updateModeIndicators recolors them for their current modes.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }


    /**
     * Puts the current playlist in the manager's static slot and asks it to write
     * PLAYLIST_FILENAME; the resulting SAVED broadcast needs no handling here.
     */
    private void savePlaylist() {
        Intent addIntent = new Intent(
                PACKAGE_NAME + ".Audio243781.PlaylistManager.action.SAVE", 
                null, 
                Audio243781.this, 
                Audio243781_PlaylistManager.class
                );
        addIntent.putExtra(PACKAGE_NAME + ".PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio243781_PlaylistManager.setCurrentPlaylist(playlist);
        startService(addIntent);                                            
    }


    // Track info -------------------------------------------------------------

    private boolean isNewHtml(String url) {
        // A null URL never counts as new, so no fetch starts for it; otherwise it is new unless it
        // equals the last remembered status page.
        return url != null && !url.equals(lastHtml);
    }


    /**
     * TrackResult.empty() is compared by identity, so only that instance or null counts as no info.
     * Artist, album and year are always blank for streams. With a song title the text is the item
     * title, a blank line, then the song title.
     */
    private void fillTrackInfo(AudioItem item, TrackResult info) {
        if (info != null && info != TrackResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio", song title "Tune" gives "Radio", two line separators,
            // then "Tune".
            if (info.getSongTitle().length() > 0) {
                trackTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            // Any non-zero status shows as online.
            trackShoutcast = new StringBuilder()
                    .append(info.status != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, 
                            info.currentListeners, info.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate))
                    .toString();
        } else {
            trackTitle = item.title;
            trackShoutcast = "";
        }
        // These fields are shared across showings, so clearing them keeps a previous file's
        // artist, album or year from appearing under a stream.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }


    private void showTrackInfo(final AudioItem item, final TrackResult info) {
        // The fetch is over, so its task and pending item are dropped before the result is shown.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posted to the activity's handler, created on the main thread with the activity, so
            // the dialogs change there whatever thread the fetch callback runs on.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }
    
    
    /******************/
    /*                */
    /*   Inner types  */
    /*                */
    /******************/

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * These action strings must equal the ones AudioService broadcasts; onStart registers one
         * filter with all five.
         */
        private static final String ACTION_NOW_PLAYING_TEXT_CHANGED 
                = PACKAGE_NAME + ".broadcast.NOW_PLAYING_TEXT_CHANGED";

        private static final String ACTION_STATE_CHANGED
                = PACKAGE_NAME + ".broadcast.STATE_CHANGED";

        private static final String ACTION_POSITION_CHANGED
                = PACKAGE_NAME + ".broadcast.POSITION_CHANGED";

        private static final String ACTION_TRACK_CHANGED
                = PACKAGE_NAME + ".broadcast.TRACK_CHANGED";

        private static final String ACTION_ERROR
                = PACKAGE_NAME + ".broadcast.ERROR";

        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Every broadcast is ignored unless the service plays this screen's playlist, so
            // another screen's playback does not touch these controls.
            if (isPlayingPlaylist()) {
                if (ACTION_STATE_CHANGED.equals(action)) {
                    String state = intent.getStringExtra(PACKAGE_NAME + ".extra.STATE");
                    intent.getIntExtra(PACKAGE_NAME + ".extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState constant name; valueOf throws on
                    // null or unknown text.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Preparing:
                            // Preparing shows pause and a zeroed position so the controls already
                            // look like playback while the track loads.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            resetProgress();
                            updatePlayButtons(false);
                            stopBlinking();
                            // On stop the title is cleared unless it already shows the "no track"
                            // text.
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing runs a full updateControls to pick up duration, title and the
                        // progress updater.
                        case Playing:
                            updateControls();
                            updatePlayButtons(true);
                            stopBlinking();
                            break;

                        case Paused:
                            updatePlayButtons(false);
                            startBlinking();
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn after every state change so each row's play state follows
                    // the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (ACTION_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(PACKAGE_NAME + ".extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String text = intent.getStringExtra(PACKAGE_NAME + ".extra.NOW_PLAYING_TEXT");
                    // Empty text shows "no track". Non-empty text is blanked while the service is
                    // stopped and the title is not already "no track"; example: stopped, title
                    // "Song A", new text "Song B" gives "".
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null 
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null 
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                    setTrackTitle(text);
                } else if (ACTION_TRACK_CHANGED.equals(action)) {
                } else if (ACTION_ERROR.equals(action)) {
                    // Error messages replace the track title; a null message changes nothing.
                    String errorMessage = intent.getStringExtra(PACKAGE_NAME + ".extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
        
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Actions built from the package name and the SetRingtoneService prefix, matching the
         * extras used when starting that service.
         */
        private static final String ACTION_RINGTONE_SET =
                PACKAGE_NAME
                + ".SetRingtoneService.RINGTONE_SET";

        private static final String ACTION_ERROR =
                PACKAGE_NAME
                + ".SetRingtoneService.ERROR";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_ERROR.equals(action)) {
            }
        }
 
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Must equal the manager's broadcast actions; onStart registers one filter with all five.
         */
        private static final String ACTION_PLAYLIST_LOADED =
                PACKAGE_NAME + ".Audio243781.PlaylistManager.broadcast.PLAYLIST_LOADED";

        private static final String ACTION_PLAYLIST_NOT_LOADED =
                PACKAGE_NAME + ".Audio243781.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

        private static final String ACTION_PLAYLIST_SAVED =
                PACKAGE_NAME + ".Audio243781.PlaylistManager.broadcast.PLAYLIST_SAVED";

        private static final String ACTION_PLAYLIST_EXPANDED =
                PACKAGE_NAME + ".Audio243781.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

        private static final String ACTION_ERROR =
                PACKAGE_NAME + ".Audio243781.PlaylistManager.broadcast.ERROR";

        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // one shown until now; a service with no playlist also counts as same.
                boolean samePlaylist = audioService != null
                        && ((audioService.getPlaylist() == null) 
                                || audioService.getPlaylist().isSameAs(playlist));

                // Saved modes overwrite whatever the loaded file holds, so preferences stay the
                // source of truth.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode shuffleMode = getSavedPlaylistMode();

                final Playlist playlistFromManager = Audio243781_PlaylistManager.getCurrentPlaylist();
                if (playlistFromManager != null) {
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Reconciling before refreshList means the service already holds the new list
                    // when refreshList decides whether to auto-start track 0.
                    reconcilePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    // Writes the reloaded list back through the manager; the EXPANDED branch skips
                    // this because the expand request already asked the manager to save.
                    savePlaylist();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    
                    // Resumes the paused blink that the replaced list's setup would otherwise
                    // leave off.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean samePlaylist = audioService != null
                        && ((audioService.getPlaylist() == null) 
                                || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.PlaylistMode shuffleMode = getSavedPlaylistMode();
                
                final Playlist playlistFromManager = Audio243781_PlaylistManager.getCurrentPlaylist();
                if (playlistFromManager != null) {
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    reconcilePlaylist(playlist);
                    
                    refreshList();
                    updateModeIndicators();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when the manager's slot was empty.
                hideRefreshItem();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {
            } else if (ACTION_ERROR.equals(action)) {
                final String status = intent.getStringExtra(PACKAGE_NAME + ".PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING needs
                    // action, since it ends the expand that showed the progress.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
        
    }

    /**
     * Background pass that aligns the cache service's records with the playlist and the service's
     * playback; owner must be assigned before execute since no constructor sets it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        Audio243781 owner;


        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // Two switches: whether saved files are checked on disk, and whether queued
                // downloads resume.
                final boolean checkSdCardOnResume = NetworkUtils.isExternalSyncAllowed();
                final boolean downloadIncompletesOnResume = NetworkUtils.isAutoDownloadAllowed();
                boolean samePlaylist = false;
                
                AudioService service = owner.audioService;
                if (service != null) {
                    // With another playlist playing, AudioItem.empty() stands in as the current
                    // item for the match test.
                    samePlaylist 
                            = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist
                            ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();

                    final int count = owner.playlist.size();
                    // Both loops stop early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem publishedItem = owner.playlist.getItem(i);
                        if (publishedItem != null) {
                            final String fileName = publishedItem.uri;
                            final boolean currentPublishedItem 
                                    = publishedItem.matches(currentItem);

                            // A downloaded record keeps its flag only if the file check finds the
                            // file at the cache path; otherwise it is marked not downloaded.
                            if (owner.cacheService.contains(fileName)) {
                                CacheItem cacheItem = owner.cacheService.getItem(fileName);
                                if (cacheItem.downloaded) {
                                    boolean foundSaved = false;
                                    if (checkSdCardOnResume) {
                                        foundSaved = owner.cacheService != null
                                                && fileName != null && fileName.length() > 0
                                                && new File(owner.cacheService.getPath(fileName)).exists();
                                    }
                                    if (!foundSaved) {
                                        // Not in cache so remove
                                        // it from the list of downloaded items
                                        owner.cacheService.setDownloaded(fileName, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items resume downloading without autoplay, but only
                                // cacheable, non-live ones; PLAYING or STREAMING records for
                                // anything but the service's current item become STOPPED.
                                if (downloadIncompletesOnResume && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (publishedItem.isCacheable() && !publishedItem.source.isLive()) {
                                        owner.cacheService.download(publishedItem.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !currentPublishedItem) {
                                        owner.cacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current item then gets its record set from the live
                            // state: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (samePlaylist && currentPublishedItem) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        owner.cacheService.setStatus(
                                            fileName, 
                                            CacheItem.CacheState.STREAMING
                                            );
                                        changed = true;
                                    } else {
                                        owner.cacheService.setStatus(
                                            fileName, 
                                            CacheItem.CacheState.PLAYING
                                            );
                                        changed = true;
                                    }
                                } else if (service.isPaused()) {
                                    owner.cacheService.setStatus(
                                        fileName, 
                                        CacheItem.CacheState.PAUSED
                                        );
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {  // AudioService is not present
                    // Without a bound audio service only the downloaded-file check runs.
                    final int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String fileName = item.uri;
                            if (owner.cacheService.contains(fileName)) {
                                CacheItem cacheItem = owner.cacheService.getItem(fileName);
                                if (cacheItem.downloaded) {
                                    boolean foundSaveFile = false;
                                    if (checkSdCardOnResume) {
                                        foundSaveFile = owner.cacheService != null
                                                && fileName != null && fileName.length() > 0
                                                && new File(owner.cacheService.getPath(fileName)).exists();
                                    }
                                    if (!foundSaveFile) {
                                        // Not in cache so remove it from 
                                        // the list of downloaded items
                                        owner.cacheService.setDownloaded(fileName, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }


        @Override
        protected final void onCancelled() {
        }


        @Override
        protected final void onPostExecute(Boolean changedResult) {
            // Rows are redrawn only when some record changed and the task was not cancelled.
            if (!isCancelled() && changedResult && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }



    /******************/
    /*                */
    /*    Overrides   */
    /*                */
    /******************/

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio243781_activity_title);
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
    public String[] getParentClassNamesArray()  {
        // Class names of the screens this one may treat as its parent, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    
    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings page: if the permission is now held, the pending request
        // moves on to the storage permission step; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    requestStoragePermission(pendingType, pendingIndex);
                }
            } else {
                // Cancel setting ringtone if permission was denied
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Play hands the local playlist to the service and starts it at the local current
                // index, or at 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(), 
                            null, 
                            this, 
                            audioService.getClass()
                            );
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra(PACKAGE_NAME + ".extra.TRACK_INDEX", index);
                    intent.putExtra(PACKAGE_NAME + ".extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getPauseAction(), 
                            null, 
                            this, 
                            audioService.getClass()
                            );
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), 
                            null, 
                            this, 
                            audioService.getClass()
                            );
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous goes to the service; otherwise only
                // the local cursor moves and the rows redraw, with no playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getPreviousAction(), 
                            null, 
                            this, 
                            audioService.getClass()
                            );
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: service action when it plays this playlist, otherwise a
                // manual advance of the local cursor.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), 
                            null, 
                            this, 
                            audioService.getClass()
                            );
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this, R.string.error_no_playlist, Toast.LENGTH_LONG
                    ).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the saved mode, not from the playlist field.
                if (getSavedPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(
                            Playlist.PlaylistMode.SHUFFLE, 
                            getString(R.string.audio_shuffle_is_on)
                            );
                } else {
                    setPlaylistMode(
                            Playlist.PlaylistMode.SEQUENTIAL, 
                            getString(R.string.audio_shuffle_is_off)
                            );
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode mode = getSavedRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK, 
                                getString(R.string.repeating_current_song)
                                );
                        break;
                        
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS, 
                                getString(R.string.repeating_all_songs)
                                );
                        break;
                        
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF, 
                                getString(R.string.repeat_is_off)
                                );
                        break;
                    
                    default:
                        break;
                }
            }
        }
    }

    
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Menus open only for valid positions; each entry's item id is the row position so
        // onContextItemSelected knows which track it concerns.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        GROUP_TRACK_INFO, 
                        position, 
                        0, 
                        R.string.audio_context_menu_track_info
                        );
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // The ringtone entry needs a phone radio; notification and alarm entries do not.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(
                        GROUP_RINGTONE, 
                        position, 
                        0, 
                        R.string.audio_context_menu_ringtone
                        );
            }
            
            if (notificationEnabled) {
                menu.add(
                        GROUP_NOTIFICATION_SOUND, 
                        position, 
                        0, 
                        R.string.audio_context_menu_notification_sound
                        );
            }
            
            if (alarmEnabled) {
                menu.add(
                        GROUP_ALARM_SOUND, 
                        position, 
                        0, 
                        R.string.audio_context_menu_alarm_sound
                        );
            }
    
            if (shareEnabled) {
                menu.add(
                          GROUP_SHARE, 
                          position, 
                          0, 
                          R.string.audio_context_menu_share
                          );
            }
        }
    }

    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        
        // The item id is the row position; -1 means the item is not a row action and goes to the
        // superclass.
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Each sound request first checks the write-settings permission; without it the
                // settings dialog starts, and the storage step follows from onActivityResult.
                case GROUP_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                
                case GROUP_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestSettingsPermission(2, index);
                        }
                    }
                    break;
                }

                case GROUP_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestSettingsPermission(3, index);
                        }
                    }
                    break;
                }

                case GROUP_SHARE: {
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String sharedText = buildListeningText(audioItem);

                                // Use a default text 
                                // if we can't find the current title
                                if (sharedText.length() == 0) {
                                    // Used when the built text is empty, with the label picked in
                                    // onCreate.
                                    sharedText = getString(R.string.listening_to, ListeningLabels.getLabel(this, listeningLabel));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            } else {
                                Toast.makeText(
                                        this, 
                                        R.string.error_could_not_get_selected_item, 
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    this, 
                                    R.string.error_no_playlist, 
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }

                case GROUP_TRACK_INFO: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            // pendingItem must be set before showDialog, since onPrepareDialog
                            // reads it to start the fetch.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                case GROUP_DOWNLOAD_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only cacheable, non-live items download; a bound cache service is called
                        // directly, otherwise a DOWNLOAD intent starts it with autoplay on.
                        if (audioItem != null && audioItem.isCacheable() 
                                && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent(
                                    PACKAGE_NAME + ".AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                downloadIntent.putExtra(PACKAGE_NAME + ".extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra(PACKAGE_NAME + ".extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                case GROUP_DOWNLOAD: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Same as download-and-play but with autoplay off in both paths.
                        if (audioItem != null && audioItem.isCacheable() 
                                && !audioItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent(
                                    PACKAGE_NAME + ".AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                downloadIntent.putExtra(PACKAGE_NAME + ".extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra(PACKAGE_NAME + ".extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                case GROUP_STOP_DOWNLOAD: {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                case GROUP_PLAY:
                case GROUP_PLAY_AGAIN: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case GROUP_PAUSE: {
                    // Pause and stop act only on the row that is the service's current track in
                    // this playlist.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(), 
                                null, 
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;
                }

                case GROUP_STOP: {
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(), 
                                null, 
                                this, 
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                    break;
                }

                case GROUP_RESTART: {
                    if (audioService != null && playlist != null) {
                        boolean changed;

                        // For the current track the service seeks to 0 and its cached progress is
                        // reset; for any other row only the cached progress is reset, which needs
                        // the cache service.
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        
                        // Rows redraw only when something was reset.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case GROUP_DELETE_DOWNLOAD: {
                    // Deletes through the bound cache service, or through a DELETE intent when it
                    // is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                    PACKAGE_NAME + ".AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                                );
                                deleteIntent.putExtra(PACKAGE_NAME + ".extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                
                // Unknown groups return the superclass result directly and skip handled = true.
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        
        setToolbarTitle(R.string.Audio243781_activity_title);

        // Inflate the optional "music_controls"
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The optional controls stub is inflated in place, and NO_ID lets the inflated view keep
        // the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);

            stub.setInflatedId(ViewStub.NO_ID);

            if (stub.inflate() == null) {
                // A failed inflation hides the stub.
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up and given this activity as click listener; any button missing from
        // the layout is skipped.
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
        
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        // The layout must contain the list; rows have a fixed-size container, so setHasFixedSize
        // lets RecyclerView skip relayout of the list itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Survives only within this instance; a recreated activity picks again.
        if (listeningLabel == -1) {
            listeningLabel = ListeningLabels.pickLabelId(this);
        }
        
        boolean gettingTrackInfo = false;
        // Restoring the track info state lets onPrepareDialog restart an interrupted fetch or
        // redisplay the dialog.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a fetch was pending or the info dialog was open before recreation.
            gettingTrackInfo = pendingItem != null || showingTrackInfo;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Only a fresh start may auto-play; a recreated activity leaves playback as it is.
        needsRefresh = savedInstanceState == null;

        // When the manager is not already loading, expandable resources go through the manager and
        // plain ones are built here directly; while a load runs, its broadcast result arrives
        // through the receiver registered in onStart.
        if (!Audio243781_PlaylistManager.isLoading(this)) {
            expandable = Playlist.isExpandable(
                    this, 
                    R.array.Audio243781_track_types, 
                    R.array.Audio243781_track_files
            );
            if (expandable) {
                needRefreshAction = true;
                // Max age 86400000 ms (24 hours) normally; 0 when track info was being fetched or
                // shown, so the saved file is never young enough to skip updating.
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = PLAYLIST_ID;
                builder = builder.fromResources(
                    this, 
                    R.array.Audio243781_track_files, 
                    R.array.Audio243781_track_titles, 
                    R.array.Audio243781_track_descriptions, 
                    R.array.Audio243781_track_types
                );
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    
                builder.shuffleMode = getSavedPlaylistMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.ownerClassName = getClass().getName();
    
                playlist = builder.build();
                refreshList();
            }
        } else {
            // After recreation these flags came from the saved state, so they are recomputed only
            // on a fresh start.
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(
                        this, 
                        R.array.Audio243781_track_types, 
                        R.array.Audio243781_track_files
                );
                needRefreshAction = expandable;
            }

            // Shows progress again if an expand started before recreation is still running.
            if (Audio243781_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme colors until onToolbarSwatchReady supplies real ones.
        applyColors(-1);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        // Info dialog: OK and cancel both clear showingTrackInfo so it is not reopened after
        // recreation. Progress dialog: cancelling stops a running fetch and removes the dialog so
        // it is rebuilt fresh next time.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                    .setTitle(null)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                       @Override
                       public final void onClick(final DialogInterface dialog, final int which) {
                           showingTrackInfo = false;
                       }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

                
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Without a running fetch the cancel leaves pendingItem and the dialog
                        // state as they are.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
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

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is forced into the action bar with its icon, or removed from the menu.
        if (shareInActionBar) {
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

        // The refresh entry stays only for expandable playlists; a progress request that came in
        // before the menu existed is shown now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    protected void onDestroy() {
        // Cancels any fetch, stops the blinker and drops the service reference once the activity
        // is going away.
        super.onDestroy();
        
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        
        if (blinkController != null) {
            blinkController.stop();
        }
        audioService = null;
    }

    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        
        switch (menuItem.getItemId()) {
            case R.id.share:
                String sharedText = "";
                // The service's now-playing text is used only if it is non-empty and not the "no
                // track" text; a shareable URI is appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, title);
                    }

                    final AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.shouldShareUri()) {
                        if (sharedText.length() > 0) sharedText += " ";
                        sharedText += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = buildListeningText(playlist.getCurrentItem());
                }

                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, ListeningLabels.getLabel(this, listeningLabel));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(sendIntent);
                handled = true;
                break;
                
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), 
                            null, 
                            this, 
                            audioService.getClass()
                            );
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before the expand replaces the list, so refreshList
                // can scroll back to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        
            // Shuffle entries report unhandled, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
                
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
                
            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists.
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            
            case R.id.goto_current_track:
                final Toast toast = Toast.makeText(
                    this, 
                    R.string.no_current_track, 
                    Toast.LENGTH_LONG
                );
                toast.show();
                handled = true;
                break;

            default: 
                handled = false;
                break;
        }
        
        // The superclass runs whenever this switch did not handle the item.
        return handled || super.onOptionsItemSelected(menuItem);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Saves the position and player state whenever the screen leaves the foreground.
        saveListState();
        retained = false;
    }
    
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section's heading, divider line and text are shown only when its text is
            // non-empty and hidden otherwise; a blank title shows the "no title" text instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        textView.setText(trackTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog's layout, when the
                            // description height is known.
                            scrollView.post(new Runnable() {
                               @Override
                               public final void run() {
                                   scrollView.scrollTo(0, trackInfoScrollY);
                               }
                              });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the fetch for pendingItem: live streams use
            // Fetcher unless their URL is remembered, asset files use AssetTrackInfoTask, and
            // other files use StreamTrackInfoTask.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    String streamUrl = item.uri;
                    if (isNewHtml(streamUrl)) {
                        pendingItem = item;
                        Fetcher.Listener listener = new Fetcher.Listener() {
                                
                                @Override
                                public final void onStreamInfo(final TrackResult info) {
                                    notifyStreamResult(info, streamUrl);
                                }

                                @Override
                                public final void onStatus(final String url, final int code) {
                                    // Codes -1 and -3 mark a status page that is not fetched again
                                    if (code == -1 || code == -3) {
                                        lastHtml = url;
                                    }
                                }

                                public final void notifyStreamResult(
                                    final TrackResult info, 
                                    final String url
                                ) {
                                    // Remember a status page that gave no info
                                    if (info == null) {
                                        lastHtml = url;
                                    }
                                    showTrackInfo(item, info);
                                }

                                public final void notifyFileResult(
                                    final String title, 
                                    final String album, 
                                    final String artist, 
                                    final String year
                                ) {
                                    // Not used for live streams
                                }
                                
                            };
                        Fetcher task = new Fetcher(listener);
                        infoTask = task;
                        task.execute(new String[]{streamUrl});
                    } else {
                        // A remembered stream URL skips the fetch and shows the item with no
                        // stream statistics.
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {  // Not a live stream
                    pendingItem = item;
                    TrackInfoListener listener 
                            = new TrackInfoListener() {
                                @Override
                                public final void onTrackInfo(final TrackInfo info) {
                                    // A null result gives a null title, which falls back to the
                                    // item's title, and empty album, artist and year.
                                    notifyFileResult(info != null ? info.title : null, info != null ? info.album : "",
                                            info != null ? info.artist : "", info != null ? info.year : "");
                                }

                                public final void notifyStreamResult(
                                    final TrackResult info, 
                                    final String url
                                ) {
                                    // Not used for files
                                }

                                public final void notifyFileResult(
                                    final String title, 
                                    final String album, 
                                    final String artist, 
                                    final String year
                                ) {
                                    infoTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                                // An empty fetched title falls back to the item's
                                                // own title.
                                                trackTitle = title != null && title.length() > 0
                                                        ? title : item.title;
                                                trackAlbum = album;
                                                trackArtist = artist;
                                                trackYear = year;
                                                trackShoutcast = "";
                                                trackDescription = item.description;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(DIALOG_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                                
                            };

                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        infoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist's folder when it has one. Example:
                            // folder "tracks", URI "a.mp3" opens "tracks/a.mp3"; an empty folder
                            // opens "a.mp3".
                            String path = folder != null && !"".equals(folder)
                                    ? folder + "/" + fileName
                                    : fileName;
                            AssetFileDescriptor assetFd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears with the
                            // item's title and description only.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackTitle = item.title;
                                        trackAlbum = "";
                                        trackArtist = "";
                                        trackYear = "";
                                        trackShoutcast = "";
                                        trackDescription = item.description;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {  // Not an asset
                        StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing to fetch; removal is posted so it runs after the current showDialog call
                // has finished.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the saved modes each time the menu opens; anything
        // but SEQUENTIAL checks "shuffle on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode mode = getSavedPlaylistMode();
                int id = R.id.shuffle_mode_on;
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int id;
                // Unknown repeat modes check the "off" entry.
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the request types from requestStoragePermission; a grant sets the
        // pending index as the matching sound. Empty result arrays, from a cancelled request, set
        // nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                } 
                break;
            }

            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                } 
                break;
            }
            
            case 3: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                } 
                break;
            }

            default: 
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset values
        pendingType = -1;
        pendingIndex = -1;
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload on restart: an EXPANDED status expands again from
        // resources, SAVED loads the saved file with a 24-hour max age, and any other status does
        // nothing.
        if (expandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio243781_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the playlist but do not expand it
                startPlaylistLoad(86400000L);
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
        // Marks that a configuration-change instance is being retained; onPause clears it.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a fetch is pending, so onCreate reads null
        // otherwise.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view; with no dialog showing, the last
        // stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", expandable);

        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Refreshed on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent both creates the player service and binds to it; the guard avoids a
        // second bind while one is bound or pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent(
                    PACKAGE_NAME + ".audio.action.START", 
                    null, 
                    this, 
                    AudioService.class
                    );
            startIntent.putExtra(PACKAGE_NAME + ".extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service; cacheConnection then requests this screen's cache
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Register the broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AudioServiceReceiver.ACTION_STATE_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_POSITION_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_TRACK_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SetRingtoneReceiver.ACTION_RINGTONE_SET);
            filter.addAction(SetRingtoneReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PlaylistManagerReceiver.ACTION_PLAYLIST_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_SAVED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_EXPANDED);
            filter.addAction(PlaylistManagerReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs before the service connects on a fresh start, which disables the seek bar until
        // onServiceConnected calls it again.
        updateControls();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Writes the playlist only for expandable lists and only when the manager is not saving
        // already.
        if (expandable && !Audio243781_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        
        // Unbinding only when bound; serviceBinding is reset here too so onStart binds again next
        // time.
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

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views forces a fresh lookup and title on the next start; a null seek
        // bar also ends the progress updater's reposting.
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    
    /**
     * Apply the toolbar colors to the music controls.
     * 
     * @param color The background color, or -1 to keep the current one
     * @param textColor The color for the controls
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 keeps the current bar background; the text color is always applied to the controls.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
            if (buttons != null) {
                buttons.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }


    @Override
    protected void setContentView() {
        // The screen's layout; onCreate looks up the list, the controls stub and the buttons in
        // it.
        setContentView(R.layout.audio_main);
    }


    /******************/
    /*                */
    /*     Members    */
    /*                */
    /******************/

    // ServiceConnection objects ----------------------------------------------

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder wraps a reference to the service instance, read once here.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();

            // Resumes the blink for a service that was already paused before this screen bound.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service gets this playlist without starting playback; a service on the
                // same playlist keeps its own instance, which this screen and its adapter then
                // share.
                if (audioPlaylist == null
                        || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Consumes needsRefresh when the playlist was ready before the service bound. Here
                // track 0 starts under the same stale or paused test that refreshList makes.
                if (needsRefresh) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    needsRefresh = false;
                }
            }

            // Repainted after the service is known, since mode colors depend on the saved modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };   

    /** Defines callbacks for cache service binding */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The cache service is asked to load this screen's cache file as soon as it connects.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.requestCache(CACHE_FILENAME);
        }


        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // Clears the cache state along with the binding flag.
            cacheLoader = null;
        }

    };

    
    // Blinker ----------------------------------------------------------------

    /** Blink the time indicator while playback is paused */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick flips the label between visible and invisible; stopBlinking makes it
                // visible again.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }

    });

    
    /** Updates the seek bar */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // Refreshes the bar and time once per run; it reposts itself every 1000 ms only while
            // the service is playing, and stops once the service or the seek bar is gone.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 shows as "0:00".
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    } 
                }
            }
        }
        
    };

}
