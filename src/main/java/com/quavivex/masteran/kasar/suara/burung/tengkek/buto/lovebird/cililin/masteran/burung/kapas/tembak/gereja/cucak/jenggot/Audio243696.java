/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * leaves the actual playback to a bound AudioService. The playlist is either built straight from
 * four string-array resources, or loaded, expanded and saved by Audio243696_PlaylistManager, which
 * reports back through broadcasts that PlaylistManagerReceiver handles. onStart binds the audio
 * and cache services and registers three receivers, and onStop undoes each of these, so service
 * references and broadcasts are only live between those two callbacks. AudioServiceReceiver
 * updates the seek bar, time labels, title and play/pause buttons, but only while the service
 * holds a playlist that matches this activity's one. Shuffle and repeat modes are kept in shared
 * preferences, and a per-track context menu offers track info dialogs, setting ringtones through
 * permission flows, sharing and cache commands.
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
 * Audio player.
 */
public class Audio243696 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * CONTENT_VIEW_ID is applied by the setContentView() override. MUSIC_CONTROLS_VIEW_ID is
	 * inflated into the music_controls ViewStub in onCreate.
	 */
	private static final int CONTENT_VIEW_ID = R.layout.audio_main;
	private static final int MUSIC_CONTROLS_VIEW_ID = R.layout.music_controls;

	/**
	 * Name of the shared preference file that holds the shuffle and repeat modes. It is separate
	 * from the getPreferences store that saveListState and setupList use for list position and
	 * player state.
	 */
	private static final String SHARED =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioActivity";
	/**
	 * Used as the builder path both when the playlist is built in onCreate and when an empty
	 * playlist is handed to the manager in expandPlaylist, so both routes produce playlists with
	 * the same path.
	 */
	private static final String PLAYLIST_KEY = "Audio243696/playlist_679366_672437_243696";
	/**
	 * The same file name is passed to the manager for load, save and expand, so all three operate
	 * on one stored playlist.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio243696_playlist.json";
	/**
	 * Requested from the cache service as soon as cacheConnection reports it is connected.
	 */
	private static final String CACHE_FILE_NAME = "Audio243696_cache.dat";
	/**
	 * Set as the data of the ACTION_MANAGE_WRITE_SETTINGS intent in requestSettingsAndSet, so the
	 * system settings screen opens for this package.
	 */
	private static final String SETTINGS_PACKAGE_URI =
		"package:com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot";

	// Audio service actions, broadcasts and extras

	private static final String ACTION_START =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.audio.action.START";
	private static final String EXTRA_PLAYER_TYPE =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.PLAYER_TYPE";
	private static final String EXTRA_TRACK_INDEX =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.TRACK_INDEX";
	private static final String EXTRA_STATE =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.STATE";
	private static final String EXTRA_SEEK_POSITION =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.ERROR_MESSAGE";
	/**
	 * The five broadcast actions from here on are the ones AudioServiceReceiver registers for in
	 * onStart, so these strings have to match what the service sends exactly.
	 */
	private static final String BROADCAST_STATE_CHANGED =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.ERROR";

	// Ringtone service actions and extras

	private static final String RINGTONE_SET_ACTION =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.RINGTONE_SET";
	/**
	 * Both ringtone actions are added to SetRingtoneReceiver's filter in onStart.
	 */
	private static final String RINGTONE_ERROR_ACTION =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.ERROR";
	private static final String EXTRA_AUDIO_ITEM =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.RINGTONE_TYPE";

	// Playlist manager actions, broadcasts and extras

	private static final String PLAYLIST_ACTION_LOAD =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243696.PlaylistManager.action.LOAD";
	private static final String PLAYLIST_ACTION_SAVE =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243696.PlaylistManager.action.SAVE";
	private static final String PLAYLIST_ACTION_EXPAND =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243696.PlaylistManager.action.EXPAND";
	/**
	 * These five broadcasts from the playlist manager are registered in onStart and dispatched in
	 * PlaylistManagerReceiver.onReceive.
	 */
	private static final String PLAYLIST_LOADED =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243696.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243696.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243696.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243696.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243696.PlaylistManager.broadcast.ERROR";
	/**
	 * Extras for the manager intents built in loadPlaylist, savePlaylist and expandPlaylist, and
	 * EXTRA_STATUS read from its error broadcast.
	 */
	private static final String EXTRA_FILENAME =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.STATUS";

	// Audio cache service actions and extras

	private static final String CACHE_ACTION_DOWNLOAD =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.DOWNLOAD";
	private static final String CACHE_ACTION_DELETE =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.DELETE";
	/**
	 * EXTRA_FROM_URI and EXTRA_AUTOPLAY are used only on the fallback intents sent to
	 * AudioCacheService when no bound cacheService reference is available.
	 */
	private static final String EXTRA_FROM_URI =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY =
		"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.AUTOPLAY";

	/**
	 * LIST_POSITION, PLAYER_STATE and CURRENT_TRACK are keys in the activity's getPreferences
	 * store. PLAYLIST_MODE and REPEAT_MODE are keys in the SHARED file. All the others are Bundle
	 * keys used by onSaveInstanceState and onCreate.
	 */
	private static final String LIST_POSITION = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * These three values serve as context menu group ids, as runtime permission request codes and
	 * as pendingRequestCode. onContextItemSelected, requestWriteAndSet and
	 * onRequestPermissionsResult all switch on the same numbers to pick the ringtone type.
	 */
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_SOUND_REQUEST = 2;
	private static final int ALARM_SOUND_REQUEST = 3;
	private static final int SYSTEM_SETTINGS_REQUEST = 50;

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. They are a separate
	 * namespace from the request codes above, even though the numbers overlap.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int TRACK_INFO_FETCH_DIALOG = 3;

	private static boolean initialized = true;
	/**
	 * One static checker is shared by all instances and queried in isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * These fields carry the requested sound type and the track index across permission and
	 * settings dialogs. A value of -1 means nothing is pending. Every path that ends the request,
	 * whether granted, denied or cancelled, resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrack = -1;

	// UI elements

	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private MenuItem refreshItem;

	/**
	 * The last text passed to setTrackTitle, recorded even when the title view is missing. It is
	 * saved in the Bundle and compared with the no_track string in AudioServiceReceiver.
	 */
	private String statusText;

	/**
	 * These starting values are replaced when applyToolbarColors runs at the end of onCreate. The
	 * icon update methods read them later.
	 */
	private int activeColor = -0x20000001;
	private int inactiveColor = -0x20000001;

	// Player attributes

	private boolean serviceBound = false;
	/**
	 * Set when bindService is issued, so a second onStart before the connection callback does not
	 * bind again. Only onStop clears it, together with serviceBound.
	 */
	private boolean serviceBinding = false;
	/**
	 * A value of -1 means not chosen yet. onCreate picks a label once, and the share fallbacks use
	 * it when no track text is available.
	 */
	int labelMode = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True between the cache service connecting and onStop unbinding it. onServiceDisconnected
	 * also clears it.
	 */
	private boolean cacheBound;

	// Context menu items allowed?

	private boolean contextRingtoneEnabled = true;
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean shareEnabled = true;

	// Data

	private Toast toast = null;
	/**
	 * The activity's own playlist. It can be replaced by the service's instance in
	 * onServiceConnected, or by the manager's result in PlaylistManagerReceiver. It stays null
	 * until one of those or the non-expandable branch of onCreate supplies it.
	 */
	private Playlist playlist;

	/**
	 * True when the playlist resources say the playlist must be expanded through the manager.
	 * Saved in the Bundle, and it decides whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. Without the item, startRefresh
	 * can only set startProgressWhenReady.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a refresh spinner request made before refreshItem existed. onCreateOptionsMenu
	 * replays it once the menu is built.
	 */
	private boolean startProgressWhenReady;

	/**
	 * The visibility the next blink tick applies. Each tick flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so Runnables posted from task callbacks run on the thread that
	 * owns the views and dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * True only when onCreate had no saved state. Whichever of onServiceConnected or setupList
	 * first has both a playlist and a service may start track 0, and then clears the flag so
	 * playback is not restarted again.
	 */
	private boolean initialLoad;
	private int toolbarColor;

	/**
	 * The audioService and cacheService references come from the local binders in the two
	 * ServiceConnections. cacheStore is only cleared on disconnect.
	 */
	private AudioService audioService;
	private AudioCacheStore cacheStore;
	private AudioCacheService cacheService;

	// Broadcast receivers

	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * onStop cancels and drops this task if it is set.
	 */
	private Audio243696.CacheSyncTask cacheSyncTask;

	// The current display rotation

	private int displayRotation = -1;

	// Track info

	View trackInfoView;
	/**
	 * Scroll offset of the description ScrollView. onSaveInstanceState captures it and
	 * onPrepareDialog restores it in a posted Runnable.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	// Tags of the track whose info is being shown, handed from the tag task to showTrackInfo.
	TrackInfo trackInfoTags;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched, or null. It is saved in the Bundle as a parcelable,
	 * and onPrepareDialog of the fetch dialog reads it to start the matching task.
	 */
	AudioItem pendingItem;
	/**
	 * Set by showTrackInfo and cleared by the info dialog's OK and cancel handlers.
	 * onPrepareDialog only fills the view while it is true.
	 */
	boolean showingTrackInfo;
	/**
	 * The running info fetch. It is cancelled when the fetch dialog is cancelled and in onDestroy,
	 * and cleared by showTrackInfo once a result arrives.
	 */
	TrackInfoLoader trackInfoTask;
	/**
	 * Written from the Fetcher listener's onStatus callback. Being volatile, a write there is
	 * visible to reads on other threads. isNewHtml compares against it so a URL is not fetched
	 * again.
	 */
	volatile String lastBadHtml;

	// The RecyclerView for showing the playlist

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingInstance;

	/**
	 * Connection to AudioService. On connect it reconciles this activity's playlist with the
	 * service's one and may start the first track on a fresh launch.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder is a ServiceBinder that carries a reference to the service object itself,
			// which only works for a service running in this process.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// The seek bar, times and buttons can only be filled once audioService is set, so this
			// is done first.
			updateProgress();

			// A service that is already paused gets the same blinking time it would get from a
			// Paused broadcast.
			if (audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();

			// Make sure the playlist in the service is the same as our one

			if (playlist != null && audioService != null)
			{
				// Only a non-empty service playlist can be adopted. A null or empty one gets ours
				// instead.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// If both playlists are the same, the activity adopts the service's instance
					// so that both share one current index and one player state. If they differ,
					// neither branch runs and the service keeps its own list.
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						// Each hand-over to the service in this class resets startPosition to 0
						// and turns auto play off before anything else happens.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter =
							(PlaylistAdapter)recycler.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// The service had no usable playlist, so ours becomes the one it plays from.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}

				// Only on a fresh launch: if the service is stopped, or is paused on a different
				// playlist, track 0 is started. If it is playing or paused on this same list, it
				// is left alone.
				if (initialLoad)
				{
					// Start the initial track.
					if (audioService.isStopped() ||
						(audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
						playTrack(0);
					initialLoad = false;
				}
			}

			// Icons are refreshed from the stored modes, because the colours and service state may
			// have changed since onCreate.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. It stores the service reference and asks it for this
	 * screen's cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The cache file is requested immediately, so the cache entries for this playlist are
			// available to later download, delete and progress calls.
			cacheService.requestCache(CACHE_FILE_NAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// cacheStore is also dropped, so no stale store survives a lost connection.
			cacheBound = false;
			cacheStore = null;
		}
	};

	// Blinks the current time while playback is paused.

	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Skips the tick when the time view has not been looked up yet. stopBlinking later
			// forces the view back to VISIBLE.
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and the current time once a second while playing.

	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// The updater does nothing until a service is bound and the seek bar has been found.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has no position, and the label then shows
					// 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The updater reschedules itself every 1000 ms only while the service reports
					// playing, so a pause or stop ends the loop. updateProgress restarts it.
					if (audioService.isPlaying())
						seekBar.postDelayed(Audio243696.this.progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Called by the adapter when a row is tapped.
	 */
	@Override
	public final void onTrackClick(int index)
	{
		// Negative indices, such as an adapter's "no position", are ignored.
		if (index >= 0)
		{
			this.playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the per-track context menu. Each item's group id selects the action and its item id
	 * carries the track index, and onContextItemSelected decodes both.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		// Nothing is added for an index outside the playlist, so an empty menu results.
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				// Group 6 (track info) is offered only when the playlist returns an item for this
				// index.
				menu.setHeaderTitle(item.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is hidden on devices without telephony. Notification and alarm
			// entries depend only on their enabled flags.
			if (this.contextRingtoneEnabled && hasPhoneService())
				menu.add(RINGTONE_REQUEST, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (this.contextNotificationEnabled)
				menu.add(NOTIFICATION_SOUND_REQUEST, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (this.contextAlarmEnabled)
				menu.add(ALARM_SOUND_REQUEST, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (this.contextShareEnabled)
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Called from task listeners that may run on any thread. It clears the task and pending item
	 * at once, then posts all dialog and field work to the handler.
	 */
	private void showTrackInfo(final AudioItem item, final TrackResult result)
	{
		trackInfoTask = null;
		pendingItem = null;
		// When handler is null, no dialog is shown and only the task and item references have been
		// cleared.
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override public final void run() {
					removeDialog(TRACK_INFO_FETCH_DIALOG);
					// A real stream result fills the title and the stream-status block. Null or
					// the empty result falls through to the title-only branch.
					if (result != null && result != TrackResult.empty())
					{
						// For example, item title "Radio" with song "Tune" gives "Radio", two line
						// separators, then "Tune". An empty song title leaves only "Radio".
						String nl = System.getProperty("line.separator");
						String nowPlaying = result.getSongTitle();
						if (nowPlaying.length() > 0)
							trackInfoTitle = item.title + nl + nl + result.getSongTitle();
						else
							trackInfoTitle = item.title;
						// A non-zero status reads as online. The next lines add current and unique
						// listeners, peak, maximum and bitrate, each on its own line.
						trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) :
							getString(R.string.metadata_status_offline)) + nl +
							getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + nl +
							getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + nl +
							getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + nl +
							getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
					}
					else
					{
						// Tag-based and failed lookups clear the stream block, so onPrepareDialog
						// hides it.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year come from a track's tags; without tags onPrepareDialog
					// hides those blocks.
					trackInfoArtist = trackInfoTags != null ? trackInfoTags.artist : "";
					trackInfoAlbum = trackInfoTags != null ? trackInfoTags.album : "";
					trackInfoYear = trackInfoTags != null ? trackInfoTags.year : "";
					// The tags are consumed once, so a later live-stream lookup does not show the
					// previous track's artist, album and year.
					trackInfoTags = null;
					// The description comes from the playlist item itself, never from the fetched
					// data.
					trackInfoDescription = item.description;
					// A newly opened info dialog starts at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Evaluates to "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio243696_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Parent activity class names come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Builds the controls, the list and the playlist. It either restores track-info state from the
	 * Bundle or marks a fresh start, then picks one of three playlist routes depending on whether
	 * the manager is already loading and whether the playlist is expandable.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio243696_activity_title);

		// The music controls are a ViewStub in the content layout. If inflation yields nothing,
		// the stub is hidden.
		ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
		if (controls != null)
		{
			controls.setLayoutResource(MUSIC_CONTROLS_VIEW_ID);
			// Using NO_ID keeps the id declared in the controls layout, rather than giving the
			// inflated view a new one.
			controls.setInflatedId(View.NO_ID);
			View v = controls.inflate();
			if (v == null)
				controls.setVisibility(View.GONE);
		}

		// Set up the event listeners for the app's footer buttons.

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button;
		button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// Set up the list view

		recycler = (RecyclerView) findViewById(R.id.recycler);
		// The list has a fixed size, so adapter changes do not trigger a layout of the
		// RecyclerView itself.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// A label is picked only if none has been chosen yet.
		if (labelMode == -1)
			labelMode = ListeningLabels.pickLabelId(this);

		// Whether track info is being shown or fetched.

		boolean trackInfoPending;

		// Restores dialog and toolbar state that onSaveInstanceState wrote. Each key has a
		// matching put there.
		if (savedInstanceState != null)
		{
			// Get the settings needed to restore the state.

			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// True if a fetch was in flight or the info dialog was open. It later forces a max age
			// of 0 when loading the playlist.
			trackInfoPending = (pendingItem != null ? true : showingTrackInfo);

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			// The stored title is shown at once, so the footer is not blank until the service
			// broadcasts again.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else
			trackInfoPending = false;

		// Only a fresh launch may start track 0 automatically.
		this.initialLoad = (savedInstanceState == null);

		// This branch runs when the manager is not already loading this playlist.
		if (!Audio243696_PlaylistManager.isLoading(this))
		{
			// The playlist loading service is not running.

			this.playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio243696_track_types,
				R.array.Audio243696_track_files
			);

			// An expandable playlist always shows the refresh action and is loaded asynchronously.
			// The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				// On a plain start the limit passed is 86400000 ms, which is 24 hours. When the
				// info dialog was open or pending, 0 is passed instead.
				long maxAge = (!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
				loadPlaylist(maxAge);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays,
				// with the stored shuffle and repeat modes, and shown immediately without a
				// manager round trip.
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.path = PLAYLIST_KEY;
				Playlist.PlaylistBuilder tracksExpander = expander.fromResources(this,
					R.array.Audio243696_track_files,
					R.array.Audio243696_track_titles,
					R.array.Audio243696_track_descriptions,
					R.array.Audio243696_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getShuffleMode();
				tracksExpander.repeatMode = getRepeatMode();
				tracksExpander.ownerClassName = getClass().getName();
				this.playlist = tracksExpander.build();
				// Display the playlist.
				setupList();
			}
		}
		else
		{
			// The playlist is being loaded. Set the progress flag if necessary.

			if (savedInstanceState == null)
			{
				// On a fresh start there is no Bundle to supply these flags, so both are
				// recomputed from the resources. After recreation the restored values are kept.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio243696_track_types, R.array.Audio243696_track_files);
			}
			// The refresh spinner is shown only while the manager is expanding. A plain load shows
			// none.
			if (Audio243696_PlaylistManager.isExpanding(this))
				startRefresh();
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up ads

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Save the display orientation, so we can check if it has been changed after
		// a lengthy operation.

		Display display =
			((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is recorded only if a default display is available. Otherwise it stays -1.
		if (display != null)
			this.displayRotation = display.getRotation();

		// Passing -1 makes applyToolbarColors take its colours from the toolbar theme until a
		// swatch arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Activity's managed-dialog mechanism calls this once per id. onPrepareDialog then runs each
	 * time the dialog is shown, and removeDialog discards the cached instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case TRACK_INFO_DIALOG:			/// show full track info
				// The inflated view is kept in a field, because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				LayoutInflater li = LayoutInflater.from(this);
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
					.setTitle(null)
						.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface di, int which)
								{
									showingTrackInfo = false;
								}
							})
								.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(DialogInterface di)
									{
										showingTrackInfo = false;
									}
								});
				// Both closing paths clear showingTrackInfo, so a recreated activity does not
				// reopen the dialog.
				dialog = builder.create();
				break;

			// An indeterminate progress dialog. Its preparation in onPrepareDialog is what starts
			// the fetch.
			case TRACK_INFO_FETCH_DIALOG:	 /// show fetching full track info
				ProgressDialog pDialog = new ProgressDialog(this);
				dialog = pDialog;
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface di)
					{
						// Cancelling stops the running task and forgets the pending item, so no
						// result reopens the info dialog. With no task running, the dialog stays
						// as it is.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(TRACK_INFO_FETCH_DIALOG);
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

	/**
	 * For the info dialog, this fills each section from the trackInfo fields. For the fetch
	 * dialog, it starts the lookup for pendingItem, so calling showDialog(TRACK_INFO_FETCH_DIALOG)
	 * is what launches a fetch.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Nothing is filled unless showingTrackInfo is set and the view from onCreateDialog
		// exists.
		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				View heading;
				TextView tv;

				// Show title

				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						tv.setText(trackInfoTitle);
					else
						tv.setText(getString(R.string.track_has_no_title));
				}

				// Show artist

				boolean showBlock = (trackInfoArtist != null && trackInfoArtist.length() > 0);

				// Each of the five sections repeats one pattern: when its text is null or empty,
				// the heading, divider line and text are set GONE. Otherwise all three are made
				// visible and the text is set.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (showBlock)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				// Show album

				showBlock = (trackInfoAlbum != null && trackInfoAlbum.length() > 0);

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (showBlock)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				// Show year

				showBlock = (trackInfoYear != null && trackInfoYear.length() > 0);

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (showBlock)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				// Show Shoutcast data

				showBlock = (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0);

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (showBlock)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				// Show description

				showBlock = (trackInfoDescription != null && trackInfoDescription.length() > 0);

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (showBlock)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The saved scroll offset is applied in a posted Runnable, so it runs
						// after the dialog has laid out its content.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == TRACK_INFO_FETCH_DIALOG)
		{
			// Get information about the selected track

			final AudioItem item = pendingItem;
			// With no pending item, the fetch dialog is removed through the handler and no task
			// starts.
			if (item != null)
			{
				// Live sources go to Fetcher for stream status. Other sources have their tags read
				// by an asset or stream tag task.
				if (item.source.isLive())
				{
					// A URL equal to lastBadHtml is not fetched again, and the dialog shows just
					// the title and description.
					if (isNewHtml(item.uri))
					{
						this.pendingItem = item;
						Fetcher.Listener taskListener = new Fetcher.Listener()
						{
							@Override
							public void onStreamInfo(TrackResult result)
							{
								showTrackInfo(item, result);
							}
							@Override
							public void onStatus(String url, int code)
							{
								// Codes -1 and -3 mark a URL that is not fetched again.
								if (code == -1 || code == -3)
									lastBadHtml = url;
							}
						};
						// The task is stored before execute, so cancel and onDestroy can reach it.
						Fetcher fetcher = new Fetcher(taskListener);
						trackInfoTask = fetcher;
						fetcher.execute(new String[] {item.uri});
					}
					else
						showTrackInfo(item, TrackResult.empty());
				}
				else
				{
					// pendingItem is set again so it survives into the Bundle while the tag task
					// runs.
					this.pendingItem = item;
					TrackInfoListener taskListener = new TrackInfoListener()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							trackInfoTags = info;
							showTrackInfo(item, TrackResult.empty());
						}
					};
					// Asset tracks are read through a file descriptor opened from the app's
					// assets. Any other URI is passed to the stream tag task.
					if (item.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(taskListener);
						trackInfoTask = assetTask;
						try
						{
							String url = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// With folder "tracks" and uri "a.mp3", the asset path is
							// "tracks/a.mp3". A null or empty folder uses the uri alone.
							String path = (folder != null && !"".equals(folder) ? folder + "/" + url : url);
							assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							// If openFd throws, the task is dropped and the info dialog is shown
							// from the item alone, with a null result, so the title branch runs.
							e.printStackTrace();
							this.trackInfoTask = null;
							this.pendingItem = null;
							if (handler != null)
							{
								handler.post(new Runnable() {
									@Override public final void run() {
										removeDialog(TRACK_INFO_FETCH_DIALOG);
										showTrackInfo(item, null);
									}
								});
							}
						}
					}
					else
					{
						// Remote tracks have their tags read from the URI on a separate task.
						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(taskListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] {item.uri});
					}
				}
			}
			else
			{
				// Removal is posted rather than done directly, because this runs inside the
				// dialog's own prepare call.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(TRACK_INFO_FETCH_DIALOG);
						}
					});
				}
			}
		}
	}

	/**
	 * Cancels any info fetch and stops the blink timer. Services and receivers were already
	 * released in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (this.trackInfoTask != null)
		{
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingItem = null;
		if (this.blinkTimer != null)
			this.blinkTimer.stop();
		this.audioService = null;
	}

	/**
	 * Marks that the activity is being recreated for a configuration change. onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Save the activity state when it gets interrupted.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		// Only state not held by the view hierarchy is written. onCreate reads the same keys back.
		super.onSaveInstanceState(savedState);
		// The pending item is stored only if a fetch is running, so its absence restores as null.
		if (pendingItem != null)
			savedState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		savedState.putString(LAST_BAD_7_HTML, lastBadHtml);
		savedState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The description scroll offset is read from the live dialog view, if it is open, so the
		// reopened dialog lands in the same place.
		if (showingTrackInfo && trackInfoView != null)
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				savedState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		savedState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		savedState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		// The footer title is saved so onCreate can show it before any service broadcast.
		savedState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Returning to a stopped activity re-syncs an expandable playlist with the manager's last
	 * outcome.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// If the manager finished expanding while the activity was stopped, the playlist is
		// expanded again. If it had saved, the file is reloaded with the 24-hour limit.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio243696_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * A swatch colour of -1 means there is no swatch, so the controls background is left alone.
	 * The text colour is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// The controls bar takes the swatch as its background, and the value is remembered in
		// toolbarColor.
		if (swatchColor != -1)
		{
			this.toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(textColor);
	}

	/**
	 * Tints the play, pause, previous and next buttons and the time and title texts with
	 * activeColor. Shuffle and repeat get inactiveColor until updateShuffleIcon and
	 * updateRepeatIcon recolour them by mode.
	 */
	private void applyToolbarColors(int textColor)
	{
		// A textColor of -1 means the foreground colour is taken from the toolbar theme. If no
		// theme is set, the previous activeColor stays.
		if (textColor == -1)
		{
			int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0)
				this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, themeRes));
		}
		else
			this.activeColor = textColor;

		// inactiveColor defaults to the active colour, and is only dimmed when a toolbar theme can
		// supply it.
		this.inactiveColor = this.activeColor;

		int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0)
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, themeRes), this.activeColor);

		ImageView indicator = (ImageView)findViewById(R.id.play);
		if (indicator != null)
			indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		indicator = (ImageView)findViewById(R.id.pause);
		if (indicator != null)
			indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(this.activeColor);

		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(this.activeColor);

		indicator = (ImageView)findViewById(R.id.prev);
		if (indicator != null)
			indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		indicator = (ImageView)findViewById(R.id.next);
		if (indicator != null)
			indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		// The mode indicators start in the inactive colour. The icon update methods switch them to
		// active when a mode is on.
		indicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
			indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

		indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
			indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(this.activeColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(CONTENT_VIEW_ID);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Binds both services, registers the three receivers and refreshes the controls. onStop
	 * releases each one.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// Reads the player type preference on each start.
		this.playerType = PodcastPreferences.getPlayerType(this);

		// bind to the service

		if (!serviceBound && !serviceBinding)
		{
			// Guards against a second bind while the first connection is still pending.
			serviceBinding = true;
			Intent intent = new Intent(ACTION_START,
					null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio cache service; cacheConnection then requests this screen's cache
		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for broadcasts from the AudioService.
		if (audioReceiver == null)
		{
			// One receiver covers the five service broadcasts. The null check makes repeated
			// onStart calls register it only once.
			IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
			filter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(BROADCAST_POSITION_CHANGED);
			filter.addAction(BROADCAST_TRACK_CHANGED);
			filter.addAction(BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			// The ringtone receiver is registered for both the success and error actions.
			IntentFilter filter = new IntentFilter(RINGTONE_SET_ACTION);
			filter.addAction(RINGTONE_ERROR_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			// Playlist manager results drive list display, saving and the refresh spinner.
			IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
			filter.addAction(PLAYLIST_NOT_LOADED);
			filter.addAction(PLAYLIST_SAVED);
			filter.addAction(PLAYLIST_EXPANDED);
			filter.addAction(PLAYLIST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// Make sure the correct play-stop button is showing.

		updateProgress();
	}

	/**
	 * Saves an expandable playlist, cancels the cache sync, unbinds both services and unregisters
	 * receivers, in that order, so nothing touches released services after the activity stops.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// A save is skipped while the manager is already saving, to avoid sending a second save
		// request.
		if (this.playlistExpandable && !Audio243696_PlaylistManager.isSaving(this))
			savePlaylist();

		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// Both binding flags are cleared together, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unbind audio cache service
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing the cached views makes updateProgress find them again. A null trackTitleView
		// also makes it re-send the now-playing title on the next start.
		this.trackTitleView = null;
		this.seekBar = null;

		// The spinner is collapsed, and the pending-progress flag is dropped with it.
		stopRefresh();
	}

	/**
	 * Keeps the refresh item only for expandable playlists. It stores the item so startRefresh and
	 * stopRefresh can expand and collapse its action view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled, the share item is always shown as an action with its icon.
		// Otherwise it is removed from the menu.
		if (this.shareEnabled)
		{
			MenuItem shareAction = menu.findItem(R.id.share);
			if (shareAction != null)
			{
				shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareAction != null)
				{
					shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareAction.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (this.needRefreshAction)
		{
			this.refreshItem = menu.findItem(R.id.refresh);
			// Replays a spinner request made before the menu existed.
			if (this.startProgressWhenReady)
			{
				startRefresh();
			}
		}
		else
		{
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null)
		{
			SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
			if (shuffleMenu != null)
			{
				// Shuffle is shown as on unless the stored mode is exactly SEQUENTIAL.
				int checkedModeId = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
					checkedModeId = R.id.shuffle_mode_off;
				MenuItem checkedModeItem = shuffleMenu.findItem(checkedModeId);
				if (checkedModeItem != null)
					checkedModeItem.setChecked(true);
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null)
		{
			SubMenu repeatMenu = repeatModeItem.getSubMenu();
			if (repeatMenu != null)
			{
				// The radio item is picked from the stored repeat mode. Unknown values fall back
				// to the off item.
				Playlist.RepeatMode mode = getRepeatMode();
				int checkedModeId;
				switch (mode)
				{
					case ONE_TRACK:
						checkedModeId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						checkedModeId = R.id.repeat_mode_all;
						break;

					case OFF:
					default:
						checkedModeId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedModeItem = repeatMenu.findItem(checkedModeId);
				if (checkedModeItem != null)
					checkedModeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The item id is the track index and the group id is the action, as set up in
	 * onCreateContextMenu. An id of -1, or an unknown group, goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean processed;

		// Every handled group reports the item as processed, even when its guard conditions stop
		// it from doing anything.
		int index = item.getItemId();
		if (index != -1)
		{
			int requestCode = item.getGroupId();

			switch (requestCode)
			{
				case RINGTONE_REQUEST:
					if (this.contextRingtoneEnabled)
					{
						// When system settings can be written, the storage permission is checked
						// next. Otherwise the user is first sent to grant settings access, and
						// onActivityResult resumes the request.
						if (canWriteSettings())
						{
							requestWriteAndSet(RINGTONE_REQUEST, index);
						}
						else
						{
							requestSettingsAndSet(RINGTONE_REQUEST, index);
						}
					}
					break;

				case NOTIFICATION_SOUND_REQUEST:
					if (this.contextNotificationEnabled)
					{
						if (canWriteSettings())
						{
							requestWriteAndSet(NOTIFICATION_SOUND_REQUEST, index);
						}
						else
						{
							requestSettingsAndSet(NOTIFICATION_SOUND_REQUEST, index);
						}
					}
					break;

				case ALARM_SOUND_REQUEST:
					if (this.contextAlarmEnabled)
					{
						if (canWriteSettings())
						{
							requestWriteAndSet(ALARM_SOUND_REQUEST, index);
						}
						else
						{
							requestSettingsAndSet(ALARM_SOUND_REQUEST, index);
						}
					}
					break;

				// Shares text built from the selected item. A missing playlist or item shows an
				// error toast instead of a chooser.
				case 4:	 /// share the item
					if (this.contextShareEnabled)
					{
						Intent shareIntent = null;
						if (this.playlist != null)
						{
							AudioItem aItem = playlist.getItem(index);
							if (aItem != null)
							{
								String shareText = this.buildNowPlayingText(aItem);
								// The fallback text uses the label picked in onCreate.
								if (shareText.length() == 0)
									shareText = this.getString(R.string.listening_to,
										ListeningLabels.getLabel(this, labelMode));
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else
							{
								Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;

				// Showing the fetch dialog triggers the lookup in onPrepareDialog for pendingItem.
				case 6:	 /// show track info
					if (this.playlist != null)
					{
						AudioItem aItem = playlist.getItem(index);
						if (aItem != null)
						{
							aItem.source.isLive();
							this.pendingItem = aItem;
							showDialog(TRACK_INFO_FETCH_DIALOG);
						}
					}
					break;

				// Group 11 downloads a cacheable, non-live track with the auto-play flag set. A
				// bound service is called directly, and otherwise the request is started as a
				// DOWNLOAD intent.
				case 11:	//downloads a file
					if (this.playlist != null)
					{
						AudioItem aItem = this.playlist.getItem(index);
						if (aItem != null && aItem.isCacheable() && !aItem.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(aItem.uri, false, true);
							}
							else
							{
								Intent downloadIntent = new Intent(CACHE_ACTION_DOWNLOAD,
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(EXTRA_FROM_URI, aItem.uri);
								downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;

				// Group 12 is the same download with auto-play off.
				case 12:	//downloads a file in background
					if (this.playlist != null)
					{
						AudioItem aItem = this.playlist.getItem(index);
						if (aItem != null && aItem.isCacheable() && !aItem.source.isLive())
						{
							if (cacheService != null)
							{
								cacheService.download(aItem.uri, false, false);
							}
							else
							{
								Intent downloadIntent = new Intent(CACHE_ACTION_DOWNLOAD,
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(EXTRA_FROM_URI, aItem.uri);
								downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
								startService(downloadIntent);
							}
						}
					}
					break;

				// A download can only be cancelled through a bound cache service. There is no
				// intent fallback.
				case 13:	/// cancel a download
					if (this.playlist != null && cacheService != null)
					{
						AudioItem aItem = this.playlist.getItem(index);
						if (aItem != null)
						{
							cacheService.cancelDownload(aItem.uri);
						}
					}
					break;

				// Groups 14 and 15 both start the chosen track.
				case 14:	 /// playing item
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case 15:	 /// playing item
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop act only when this playlist is the one the service holds and the
				// chosen index is its current track.
				case 16:	/// pause the item
					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
					}
					break;

				case 17:	/// stop the item
					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
					}
					break;

				// Rewinds a track: the current track is also seeked to 0 in the service, and any
				// track has its stored cache progress reset.
				case 18:	/// go to the beginning of the file
					if (this.audioService != null && playlist != null)
					{
						boolean needRefresh;
						// Without a cache service, a non-current track has nothing to reset, so
						// the list is not redrawn.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(index), 0);
							needRefresh = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
							needRefresh = true;
						}
						else
							needRefresh = false;
						// The list is redrawn so rows show the reset progress.
						if (needRefresh)
						{
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				// Removes the cached copy of the chosen track, either directly or through a DELETE
				// intent.
				case 19:	/// uncache a file
					if (playlist != null)
					{
						AudioItem aItem = this.playlist.getItem(index);
						if (aItem != null)
						{
							if (cacheService != null)
							{
								cacheService.deleteDownload(aItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent(CACHE_ACTION_DELETE,
									null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra(EXTRA_FROM_URI, aItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;

				// Unknown groups return the superclass result directly and skip the processed flag
				// below.
				default:
					return super.onContextItemSelected(item);
			}
			processed = true;
		}
		else
			processed = super.onContextItemSelected(item);

		return processed;
	}

	/**
	 * Records the pending type and track, then asks whether to open the write-settings screen.
	 * Only the positive button keeps the pending values, for onActivityResult to use.
	 */
	private void requestSettingsAndSet(final int type, int index)
	{
		this.pendingRequestCode = type;
		this.pendingTrack = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which)
					{
						// Negative, unknown buttons and cancel all clear the pending request.
						case DialogInterface.BUTTON_NEGATIVE:
							Audio243696.this.pendingRequestCode = -1;
							Audio243696.this.pendingTrack = -1;
							break;

						// The result arrives in onActivityResult under SYSTEM_SETTINGS_REQUEST.
						case DialogInterface.BUTTON_POSITIVE:
							Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							permissionIntent.setData(Uri.parse(SETTINGS_PACKAGE_URI));
							Audio243696.this.startActivityForResult(permissionIntent, SYSTEM_SETTINGS_REQUEST);
							break;

						default:
							Audio243696.this.pendingRequestCode = -1;
							Audio243696.this.pendingTrack = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface di)
				{
					Audio243696.this.pendingRequestCode = -1;
					Audio243696.this.pendingTrack = -1;
				}
			});
	}

	/**
	 * Sets the track as a sound once external storage can be written. Otherwise it asks for the
	 * permission, optionally after a rationale dialog, using the sound type as the request code so
	 * onRequestPermissionsResult can map the grant back.
	 */
	private void requestWriteAndSet(final int requestCode, int track)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrack = track;
		// When the permission is already granted, the switch below runs immediately and clears the
		// pending values.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog requests the permission only on the positive button. Every
			// other outcome clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									Audio243696.this.pendingRequestCode = -1;
									Audio243696.this.pendingTrack = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio243696.this,
										new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Audio243696.this.pendingRequestCode);
									break;

								default:
									Audio243696.this.pendingRequestCode = -1;
									Audio243696.this.pendingTrack = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface di)
						{
							Audio243696.this.pendingRequestCode = -1;
							Audio243696.this.pendingTrack = -1;
						}
					});
			}
			else
			{
				// Without a rationale, the permission is requested straight away with the type as
				// the request code.
				ActivityCompat.requestPermissions(this,
					new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// Maps request codes to RingtoneManager types: 1 to ringtone, 2 to notification, 3 to
			// alarm.
			switch (requestCode)
			{
				case RINGTONE_REQUEST:
					setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;

				case NOTIFICATION_SOUND_REQUEST:
					setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case ALARM_SOUND_REQUEST:
					setAsRingtone(track, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			this.pendingRequestCode = -1;
			this.pendingTrack = -1;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the footer buttons. Play, pause and stop go to the service as intents. Previous and
	 * next either go to the service, or just move the local current index when the service holds
	 * another playlist.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			// Play hands the playlist to the service and plays its current index, or index 0 when
			// there is no playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent serviceIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					// A playlist with no current index sends whatever getCurrentIndex returns.
					serviceIntent.putExtra(EXTRA_TRACK_INDEX, (playlist != null ?
						playlist.getCurrentIndex() : 0));
					serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id	== R.id.pause)
			{
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}
			else if (id	== R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			else if (id	== R.id.prev)
			{
				// If the service is on this playlist, it steps back itself. Otherwise only the
				// highlighted row moves.
				if (isCurrentPlaying())
				{
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			else if (id	== R.id.next)
			{
				// The same split as previous: the service advances, or the local playlist advances
				// manually and the list redraws.
				if (isCurrentPlaying())
				{
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
			else if (id	== R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new mode.
				Playlist.PlaylistMode shuffleMode = this.getShuffleMode();
				if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL)
					setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				else
					setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
			else if (id	== R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				switch (repeatMode)
				{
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

	/**
	 * Items marked unprocessed here, including the shuffle items after they are applied, are
	 * passed on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int optionId = item.getItemId();
		boolean processed = true;

		switch (optionId)
		{
			// The list position is saved before a manual refresh, so setupList can scroll back
			// after expansion.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.stop:
				if (this.audioService != null)
				{
					startService(new Intent(this.audioService.getStopAction(),
						null, this, audioService.getClass()));
				}
				break;

			// Share text prefers the service's now-playing text, then the playlist's current item,
			// then the generic label, and always opens a send chooser.
			case R.id.share:
			{
				String shareText = "";
				// Service text equal to the no_track string is treated as empty. A URI the item
				// allows to be shared is appended after a space.
				if (this.audioService != null && this.audioService.hasTrack())
				{
					String nowPlayingText = this.audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
						!nowPlayingText.equals(this.getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem aItem = this.audioService.getCurrentItem();
					if (aItem != null && aItem.shouldShareUri())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += aItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					// Used only when the service has no track but the playlist has a current
					// index.
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				// Falls back to the label picked in onCreate.
				if (shareText.length() == 0)
					shareText = getString(R.string.listening_to,
						ListeningLabels.getLabel(this, labelMode));

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				break;
			}

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
				// The shuffle choice is applied here, then also given to the superclass.
				processed = false;
				break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				processed = false;
				break;

			// Repeat choices are handled only when a playlist exists. Otherwise they fall through
			// to the superclass.
			case R.id.repeat_mode_off:
				processed = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_single:
				processed = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;

			case R.id.repeat_mode_all:
				processed = false;
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;

			// This item always shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				processed = true;
				break;

			default:
				processed = false;
				break;
		}

		// Anything not handled here is passed on to the superclass.
		if (!processed)
			processed = super.onOptionsItemSelected(item);

		return processed;
	}

	/**
	 * List position and player state are saved on every pause, not only on a manual refresh.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	// Query the playlist status

	private boolean isCurrentPlaying()
	{
		// True when the service's playlist is the same as this activity's, whatever the playback
		// state. Most UI updates depend on this check.
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Request codes here are the sound types passed in requestWriteAndSet. Any other code goes to
	 * the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only a grant in the first result slot sets the pending track. A denial, or an empty
		// result from an interrupted request, does nothing.
		switch (requestCode)
		{
			case RINGTONE_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(this.pendingTrack, RingtoneManager.TYPE_RINGTONE);
				break;

			case NOTIFICATION_SOUND_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(this.pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case ALARM_SOUND_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(this.pendingTrack, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending values are cleared after every result, including codes passed to the
		// superclass.
		this.pendingRequestCode = -1;
		this.pendingTrack = -1;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Picks up the settings screen result. If writing is now allowed, the pending request
	 * continues into the storage permission step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == SYSTEM_SETTINGS_REQUEST)
		{
			if (canWriteSettings())
			{
				// Both pending values must have survived for the request to resume.
				if (this.pendingRequestCode != -1 && this.pendingTrack != -1)
					requestWriteAndSet(this.pendingRequestCode, this.pendingTrack);
			}
			else
			{
				// The user did not grant settings access, so the pending request is dropped.
				this.pendingRequestCode = -1;
				this.pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// **********************************************************************
	// Internal methods
	// **********************************************************************

	private String buildNowPlayingText(AudioItem item)
	{
		// For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". Title
		// "Song" with only album "B" gives "Song (B)". The result is always wrapped in the
		// listening_to string.
		String r;
		if (item != null)
		{
			r = item.title;
			if (r != null && r.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The parenthesised part lists whichever of artist, album and year are present, in
				// that order, separated by commas.
				if (hasArtist || hasAlbum || hasYear)
				{
					r += " (";
					if (hasArtist)
					{
						r += artist;
						if (hasAlbum)
							r += ", " + album;
						if (hasYear)
							r += ", " + year;
					}
					else if (hasAlbum)
					{
						r += album;
						if (hasYear)
							r += ", " + year;
					}
					else if (hasYear)
					{
						r += year;
					}
					r += ")";
				}
				// When the item allows it, the URI follows after a space.
				if (item.shouldShareUri())
				{
					if (r.length() > 0)
						r += " ";
					r += item.uri;
				}
			}
			else
			{
				// With no title, the URI is used as the text. A null item or missing URI leaves an
				// empty string inside the wrapper.
				r = item.uri;
				if (r == null || r.length() <= 0)
					r = "";
			}
		}
		else
			r = "";
		// The wrapper is always applied, even around an empty string.
		r = getString(R.string.listening_to, r);
		return r;
	}

	/**
	 * Applies the repeat mode to the service and the playlist, updates the icon and stores the
	 * mode. A toast is shown only for a non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (this.audioService != null)
			this.audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		this.updateRepeatIcon(mode);

		// Save the repeat mode to shared preferences so it won't be lost when the service exits.

		SharedPreferences preferences = getSharedPreferences(SHARED,
			Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// Stored by enum name and written with commit, so getRepeatMode reads it back at
				// once.
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * Reads the stored repeat mode, defaulting to OFF. The playlist, service and OFF fallbacks
	 * apply only if no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences(SHARED,
			Context.MODE_PRIVATE);
		if (preferences != null)
		{
			String value = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException for a stored name that is not a constant of
			// the enum.
			mode = Playlist.RepeatMode.valueOf(value);
		}
		if (mode == null)
		{
			if (this.playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in inactiveColor. ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both tinted with activeColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (mode)
			{
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int accentColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
					indicator.setColorFilter(accentColor);
					indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reads the stored shuffle mode, defaulting to SEQUENTIAL, with the same fallback chain as
	 * getRepeatMode.
	 */
	private Playlist.PlaylistMode getShuffleMode()
	{
		Playlist.PlaylistMode mode = null;
		SharedPreferences preferences = getSharedPreferences(SHARED,
			Context.MODE_PRIVATE);
		if (preferences != null)
		{
			String value = preferences.getString(PLAYLIST_MODE, Playlist.PlaylistMode.SEQUENTIAL.name());
			// An unknown stored name makes valueOf throw IllegalArgumentException.
			mode = Playlist.PlaylistMode.valueOf(value);
		}
		if (mode == null)
		{
			if (this.playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * SEQUENTIAL and unknown modes reset the drawable and tint it inactive. SHUFFLE keeps the
	 * current drawable and only tints it active.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode shuffleMode)
	{
		ImageButton shuffleItem = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleItem != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleItem.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleItem.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleItem.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleItem.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleItem.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the shuffle mode on the local playlist and on the service's playlist, updates the icon
	 * and stores the mode. Switching to SHUFFLE reorders both lists.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode mode, String toastText)
	{
		if (this.playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE)
				this.playlist.shuffle();
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service's list is reshuffled only if its order differs from the local one, or
			// there is no local list. When both are the same object, it is therefore not shuffled
			// twice.
			if (mode == Playlist.PlaylistMode.SHUFFLE &&
				(this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true))
				servicePlaylist.shuffle();
		}
		this.updateShuffleIcon(mode);

		// Save the playlist mode to shared preferences so it won't be lost when the service exits.

		SharedPreferences preferences = getSharedPreferences(SHARED,
			Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				// Stored by name and committed synchronously, like the repeat mode.
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * A single Toast is reused, so rapid taps replace the text rather than queueing more toasts.
	 * Null or empty messages are ignored.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (this.toast == null)
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (this.toast != null)
			{
				this.toast.setText(msg);
				this.toast.show();
			}
		}
	}

	/**
	 * Below Android M there is no runtime check for writing settings, so the answer is always
	 * true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * True when there is no telephony manager or its phone type is not PHONE_TYPE_NONE. Ringtone
	 * options depend on this.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh item's action view if the menu exists. Otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu starts the progress later.
	 */
	private void startRefresh()
	{
		if (this.refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
			this.startProgressWhenReady = false;
		}
		else
			this.startProgressWhenReady = true;
	}

	/**
	 * Collapses the action view when the item exists, and always drops any deferred request.
	 */
	private void stopRefresh()
	{
		if (this.refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
		this.startProgressWhenReady = false;
	}

	private void startBlinking()
	{
		if (this.blinkTimer != null)
			this.blinkTimer.start();
	}

	/**
	 * Only stops the timer when the time view exists, then forces it visible, so blinking cannot
	 * leave the time hidden.
	 */
	private void stopBlinking()
	{
		if (this.blinkTimer != null && this.currentTimeView != null)
		{
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar if needed and puts it and the time label back at zero.
	 */
	private void resetProgress()
	{
		if (this.seekBar == null)
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null)
			this.seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Play the given track.
	 */
	private void playTrack(int trackIndex)
	{
		// The local current index moves even when playback cannot start, so the list highlight
		// still follows the tap.
		if (this.playlist != null)
			this.playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter =
			(PlaylistAdapter)recycler.getAdapter();
		// The track is fetched through the adapter. With no adapter or service, nothing is sent to
		// the service.
		AudioItem track = (adapter != null ? adapter.getItem(trackIndex) : null);
		// Hands over the playlist and plays the chosen index through a play intent.
		if (track != null && this.audioService != null)
		{
			audioService.setPlaylist(this.playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());
			serviceIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
			startService(serviceIntent);

			// Clearing the cached title view makes the next updateProgress re-send the now-playing
			// text.
			this.trackTitleView = null;

			// If not yet bound, binding with the same intent lets onServiceConnected refresh the
			// UI. If bound, it is refreshed at once.
			if (!serviceBound)
			{
				this.serviceBinding = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				this.updateProgress();
			}
		}
	}

	// Hands the given playlist to the service, keeping the service's current track.

	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			// When the service has no playlist, the new one is simply handed over.
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();
				// The reconcile steps run only when the service's playlist does not match this
				// activity's.
				if (!servicePlaylist.matches(this.playlist))
				{
					// A service busy with an unrelated playlist is left untouched, and the new
					// list is not handed over.
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					int trackIndex = servicePlaylist.getCurrentIndex();
					// If the service's index is missing or no longer points at its current item,
					// the item is searched for in the new list, first as an item and then by URI.
					// A track that is not found leaves the index unchanged.
					if (trackIndex == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1)
								trackIndex = newPlaylist.indexOf(currentItem.uri);
						}
						else
							trackIndex = -1;
					}
					if (newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// The new list takes over the service's playback state, so the row highlight and
				// buttons stay consistent.
				newPlaylist.playerState = audioService.getState();
			}
			// The new list is handed over, and the start position reset, in every case that
			// reaches here.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Handles playback broadcasts from the service. Each one is ignored unless the service holds
	 * this activity's playlist, so another screen's playback does not change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The state string must name a PlaybackState constant, or valueOf throws.
			String action = intent.getAction();

			if (isCurrentPlaying())
			{
				if (BROADCAST_STATE_CHANGED.equals(action))
				{
					String stateString = intent.getStringExtra(EXTRA_STATE);
					intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

					// Set the icons and text state.
					switch (AudioService.PlaybackState.valueOf(stateString))
					{
						// Preparing shows the now-playing text and the pause button, and resets
						// the bar and time to zero.
						case Preparing:
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							stopBlinking();
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;

						// Stopped resets progress, shows play and stops blinking.
						case Stopped:
							resetProgress();
							updatePlayButtons(false);
							stopBlinking();
							// The title is blanked unless it already shows the no_track text.
							if (statusText != null &&
								!statusText.equals(Audio243696.this.getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;

						case Playing:
							updateProgress();
							updatePlayButtons(true);
							stopBlinking();
							break;

						// Paused shows the play button and blinks the time.
						case Paused:
							updatePlayButtons(false);
							startBlinking();
							break;

						default:
							break;
					}

					// Every state change redraws the list, so row icons follow the new state.
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if (BROADCAST_POSITION_CHANGED.equals(action))
				{
					// Position updates move the bar and time only once the seek bar has been
					// found.
					if (seekBar != null)
					{
						int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action))
				{
					String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
					// An empty or missing text becomes the no_track string.
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else
					{
						// While the service is stopped, incoming text is blanked unless the title
						// already shows no_track.
						if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(Audio243696.this.getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action))
				{
					// Error broadcasts replace the title with the message when one is present.
					// Track-change broadcasts change nothing here.
					String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Broadcast receiver which gets messages from SetRingtoneService when the
	 * ringtone has been set or if there is a problem in the process.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (RINGTONE_SET_ACTION.equals(action))
			{
			}
			else if (RINGTONE_ERROR_ACTION.equals(action))
			{
			}
		}
	}

	/**
	 * Broadcast receiver which gets messages from Audio243696_PlaylistManager when the
	 * playlist has been loaded or an error occurs while loading it.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Applies manager results. Loaded and expanded playlists replace the local list and are
		 * shown. Not-loaded triggers an expansion, and an error while expanding stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (PLAYLIST_LOADED.equals(action))
			{
				// Evaluated before the playlist is replaced. With no service, the result is false.
				// With a service that has no playlist, or one matching the old local list, it is
				// true. With a service on a different list, it is false.
				boolean playlistSet = !(audioService == null || audioService.getPlaylist() != null &&
					!audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();

				// The manager keeps the result in a static field, which is read here rather than
				// from the intent.
				Playlist loadedPlaylist = Audio243696_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The stored shuffle and repeat modes override whatever the file held, and the
					// service is offered the new list before the adapter sees it.
					syncServicePlaylist(playlist);

					setupList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A loaded playlist is saved again straight away.
					savePlaylist();

					// When the service was free or already on this list, it is given the new
					// instance directly.
					if (playlistSet)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Make sure the correct play-stop button is showing.

					updateProgress();

					// Restores blinking if the service is paused on this playlist.
					if (audioService != null && isCurrentPlaying() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if (PLAYLIST_NOT_LOADED.equals(action))
			{
				// The playlist has not yet been created. Go create it.

				expandPlaylist();
			}
			else if (PLAYLIST_EXPANDED.equals(action))
			{
				// The same readiness check as for a loaded playlist, evaluated against the old
				// local list.
				boolean playlistSet = !(audioService == null || audioService.getPlaylist() != null &&
					!audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio243696_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Display the playlist.

					setupList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playlistSet)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops whether or not a playlist was produced.
				stopRefresh();
			}
			else if (!PLAYLIST_SAVED.equals(action) && PLAYLIST_ERROR.equals(action))
			{
				// The error status is sent as an enum name. Only ERROR_EXPANDING is acted on.
				String statusName = intent.getStringExtra(EXTRA_STATUS);
				if (statusName != null)
				{
					// A name that is not a PlaylistStatus constant makes valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefresh();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * The playlist is handed to the manager through its static setter before the save intent is
	 * sent. The service saves whatever that field holds when it runs.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent(PLAYLIST_ACTION_SAVE,
			null, this, Audio243696_PlaylistManager.class);
		saveIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
		Audio243696_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(saveIntent);
	}

	/**
	 * Sends the four resource array ids to the manager and asks it to save after expanding. The
	 * result comes back as PLAYLIST_EXPANDED or an error.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(PLAYLIST_ACTION_EXPAND,
			null, getApplicationContext(), Audio243696_PlaylistManager.class);
		// The empty builder output carries path, modes and owner class. The manager fills it from
		// the resources.
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.path = PLAYLIST_KEY;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio243696_PlaylistManager.setCurrentPlaylist(expander.build());

		// Send the resource identifiers for the playlist information.

		expandIntent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio243696_track_files);
		expandIntent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio243696_track_titles);
		expandIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio243696_track_descriptions);
		expandIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio243696_track_types);
		expandIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
		// Saving after expansion means the next launch can load the file instead of expanding
		// again.
		expandIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(expandIntent);
		// The spinner starts now and stops when the expanded or error broadcast arrives.
		startRefresh();
	}

	/**
	 * Asks the manager to read the saved file. maxAge is passed through unchanged as
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent(PLAYLIST_ACTION_LOAD,
			null, this, Audio243696_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, PLAYLIST_FILE_NAME);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		startService(loadIntent);
	}

	/**
	 * Stores the first fully visible row, together with the player state and current index, in the
	 * activity's preferences.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, for example with an empty list, is stored as 0.
			int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == RecyclerView.NO_POSITION)
				listPosition = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt(LIST_POSITION, listPosition);
					if (this.playlist != null)
					{
						// Player state and index are written only when a playlist exists. The list
						// position is always written.
						editor.putString(PLAYER_STATE, this.playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, scrolls back to the saved row,
	 * and on a fresh launch may start track 0.
	 */
	private void setupList()
	{
		// Set up the list view
		if (this.recycler != null)
		{
			// Later calls reuse the adapter, which keeps the RecyclerView's scroll and item state.
			if (this.recycler.getAdapter() == null)
			{
				recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio243696));
			}
			else
			{
				PlaylistAdapter adapter =
					(PlaylistAdapter)this.recycler.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			// Return to the previous list state, if possible.

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				// The saved row defaults to 0 when none has been stored.
				int listPosition = preferences.getInt(LIST_POSITION, 0);
				if (this.layoutManager != null)
					this.layoutManager.scrollToPosition(listPosition);
			}

			// This mirrors the check in onServiceConnected, so whichever of list setup and service
			// connection finishes second starts playback.
			if (this.initialLoad && this.playlist != null && audioService != null)
			{
				boolean playlistIsSame = this.playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame))
				{
					playTrack(0);
				}
				this.initialLoad = false;
			}
		}
	}

	/**
	 * Looks up the seek bar again, fills duration, position, times and title from the service, and
	 * restarts the one-second updater while playing. The bar is disabled unless the service holds
	 * this playlist.
	 */
	private void updateProgress()
	{
		// The seek bar reference is refreshed on every call, since onStop drops it.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (this.seekBar != null)
		{
			// Seeking is allowed only while the service plays from this playlist.
			if (this.audioService != null && isCurrentPlaying())
			{
				this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack())
				{
					this.seekBar.setMax(audioService.getDuration());
					// A null title view means the controls were rebuilt, so the now-playing text
					// is set again.
					if (this.trackTitleView == null)		/// on start
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					// As in the updater, a position of -1 shows zero.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}
					// Playing starts another tick of the updater one second later.
					if (this.audioService.isPlaying())
					{
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else
					this.seekBar.setProgress(0);

				// Only user drags seek the service, and only while it is on this playlist. The
				// time label follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaying())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				// The buttons reflect the service's playing flag, which updatePlayButtons combines
				// with the playlist check.
				updatePlayButtons(audioService.isPlaying());
			}
			else
			{
				// A service on another playlist, or none, disables seeking.
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Records the title as statusText, then shows it if the view can be found.
	 */
	private void setTrackTitle(String title)
	{
		this.statusText = title;
		if (this.trackTitleView == null)
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		if (this.trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * The view is looked up lazily and cached. A missing view makes the call do nothing.
	 */
	private void setCurrentTime(String time)
	{
		if (this.currentTimeView == null)
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		if (this.currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time)
	{
		if (this.totalTimeView == null)
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		if (this.totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Checks that external storage is mounted, that the index is valid, that the item is not a
	 * live stream, and, for the ringtone type, that the device has telephony. It then starts
	 * SetRingtoneService with the item, folder and type. Each failed check shows its own toast.
	 */
	private void setAsRingtone(int index, int type)
	{
		// Without mounted external storage, the toast names the requested sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				AudioItem item =
					(this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null);
				if (item != null)
				{
					if (!item.source.isLive())
					{
						// Notification and alarm sounds are allowed even without telephony. Only
						// the ringtone type needs it.
						if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra(EXTRA_AUDIO_ITEM, item);
							// The folder is sent with the item, so the service can build the same
							// asset path that the info lookup uses.
							intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
							intent.putExtra(EXTRA_RINGTONE_TYPE, type);
							startService(intent);
						}
						else
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
								Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gives the display label for a RingtoneManager type.
	 */
	private String getTypeLabel(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}

		// Only the three types above are expected. Any other value throws.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Dismissing by
	 * back or outside touch goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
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

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the service is playing and
	 * holds this playlist.
	 */
	private void updatePlayButtons(boolean playing)
	{
		// Passing playing as true is not enough on its own, because a service on another playlist
		// still shows the play button.
		boolean showPause = (playing && isCurrentPlaying());
		if (this.playButton == null)
			this.playButton = (ImageButton)findViewById(R.id.play);
		if (this.playButton != null)
		{
			if (showPause)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		}
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if (this.pauseButton != null)
		{
			if (showPause)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A background pass over the playlist that reconciles the cache service's records with the
	 * files and the current playback. onPostExecute redraws the list only when some record
	 * changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute, because doInBackground reads the playlist and services
		 * through it.
		 */
		Audio243696 activity;

		@Override
		protected final Object doInBackground(Object[] objects) {
			boolean cacheUpdated;
			// Without a playlist or cache service, the result is false and nothing is touched.
			if (this.activity.playlist != null && this.activity.cacheService != null)
			{
				// Both network flags are read once per pass and apply to every item.
				boolean externalSyncAllowed = NetworkUtils.isExternalSyncAllowed();
				boolean autoDownload = NetworkUtils.isAutoDownloadAllowed();
				if (this.activity.audioService != null)
				{
					boolean playingPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When the service plays another playlist, the placeholder empty item stands
					// in for the playing item.
					AudioItem playingItem = (playingPlaylist ?
						this.activity.audioService.getCurrentItem() : AudioItem.empty());
					int size = this.activity.playlist.size();
					cacheUpdated = false;
					// The loop checks isCancelled on each step, so cancelling in onStop ends the
					// pass early.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							// Only items with a cache record are reconciled. The playing item's
							// status is set afterwards, whether or not it had a record.
							boolean isPlayingItem = item.matches(playingItem);
							if (this.activity.cacheService.contains(url))
							{
								CacheItem cacheItem = this.activity.cacheService.getItem(url);
								// A downloaded flag is kept only when externalSyncAllowed is set and the
								// cached file exists. Otherwise the flag is cleared.
								if (cacheItem.downloaded && !(externalSyncAllowed && isCacheFileReady(this.activity, url)))
								{
									this.activity.cacheService.setDownloaded(url, false);
									cacheUpdated = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// A queued, cacheable, non-live item starts a background download
								// when auto download is allowed.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.source.isLive())
									{
										this.activity.cacheService.download(item.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
									&& (!playingPlaylist || !isPlayingItem))
								{
									// A PLAYING or STREAMING record that is no longer the current
									// item becomes STOPPED.
									this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									cacheUpdated = true;
								}
							}
							// The current item becomes STREAMING or PLAYING while the service
							// plays, and PAUSED while it is paused. Each of these counts as a
							// change.
							if (playingPlaylist && isPlayingItem)
							{
								if (this.activity.audioService.isPlaying())
								{
									if (this.activity.audioService.isStreaming())
									{
										this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										cacheUpdated = true;
									}
									else
									{
										this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										cacheUpdated = true;
									}
								}
								else if (this.activity.audioService.isPaused())
								{
									this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									cacheUpdated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the downloaded flags are rechecked.
					int size = this.activity.playlist.size();
					cacheUpdated = false;
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							// The same rule as in the other branch: the flag stays only when sync
							// is allowed and the file exists.
							if (this.activity.cacheService.contains(url) &&
								this.activity.cacheService.getItem(url).downloaded &&
								!(externalSyncAllowed && isCacheFileReady(this.activity, url)))
							{
								this.activity.cacheService.setDownloaded(url, false);
								cacheUpdated = true;
							}
						}
					}
				}
			}
			else
			{
				cacheUpdated = false;
			}

			// The result is boxed, because this raw AsyncTask returns Object.
			return new Boolean(cacheUpdated);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * A cancelled task never redraws. A completed one redraws only when the pass changed a
		 * record.
		 */
		@Override
		protected final void onPostExecute(Object object) {
			Boolean cacheUpdated = (Boolean)object;
			if (!isCancelled() && cacheUpdated && this.activity.recycler != null)
			{
				RecyclerView.Adapter adapter =
					this.activity.recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * True only with a cache service and a non-empty URL whose cache path exists on disk.
	 */
	private static boolean isCacheFileReady(Audio243696 activity, String url)
	{
		return activity.cacheService != null && url != null && url.length() > 0 &&
			new File(activity.cacheService.getPath(url)).exists();
	}

	/**
	 * False for a null URL or the last URL the Fetcher flagged with code -1 or -3. Any other URL
	 * counts as new.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

}
