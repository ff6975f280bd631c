/*
 * Runs a screen that lists audio tracks under a bar of player controls, and hands the work to
 * three helpers: playback to a bound AudioService, caching to a bound AudioCacheService, and
 * playlist loading, expanding and saving to Audio243689_PlaylistManager through start intents.
 * Results come back asynchronously: the two service connections fill audioService and
 * cacheService, and three broadcast receivers registered in onStart react to playback, ringtone
 * and playlist events. The playlist field is the shared hub. onCreate builds it from resource
 * arrays or asks the manager to load it, the playlist receiver replaces it, and most handlers
 * compare it with the service's playlist through isPlayingCurrentPlaylist before acting. onStart
 * binds and registers, and onStop unbinds and unregisters, so the bindings and receivers are live
 * only between those two calls.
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

public class Audio243689
  extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean sEnabled;
  /**
   * One checker shared by every instance; isParentReachable asks it whether the parent screen can
   * be reached, passing the string "material".
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Vibrant color from onToolbarSwatchReady, painted as the background of the music controls bar;
   * it stays 0 until a color other than -1 arrives.
   */
  private int toolbarColor;
  /**
   * Last text passed to setStatusText. It is saved in instance state and restored in onCreate, and
   * the service receiver compares it with the no_track string to decide whether a stop should
   * blank the title.
   */
  private String statusText;
  /**
   * Set when audioConnection connects and cleared in onDestroy, so every use checks for null
   * first; onServiceDisconnected leaves it set and only clears serviceBound.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True between cacheConnection connecting and onStop unbinding; onStart issues a new bind only
   * while it is false.
   */
  private boolean cacheBound = false;
  /**
   * Cache service unwrapped from its binder; null until the first connection, and it keeps its
   * last value after a disconnect.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Background cache reconciliation task; onStop cancels it and drops the reference if one is set.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Root view of the track info dialog, inflated in onCreateDialog and searched by onPrepareDialog
   * and onSaveInstanceState.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track info dialog's ScrollView, captured in onSaveInstanceState and
   * reapplied by a posted scrollTo in onPrepareDialog; showTrackInfo resets it to 0 for each new
   * lookup.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are the texts of the five dialog sections. showTrackInfo fills them,
   * onPrepareDialog shows each section only when its string is non-empty, and instance state
   * carries them across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being looked up for dialog 3. Non-null means a lookup is in flight; it is
   * saved in instance state so onCreate can resume the dialog after recreation.
   */
  AudioItem pendingItem;
  /**
   * Task running the current lookup; the progress dialog's cancel and onDestroy cancel it, and
   * showTrackInfo drops the reference when results arrive.
   */
  TrackInfoLoader trackInfoLoader;
  /**
   * A uri compared by isNewSource: a live item whose uri equals it skips the network fetch and
   * shows an empty result. Declared volatile so a write made on one thread is seen by reads on
   * another.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a playlist that needs expanding; it gates loadPlaylist
   * in onCreate, the reload in onRestart and savePlaylist in onStop, and it is kept in instance
   * state.
   */
  private boolean playlistExpandable;
  /**
   * True only for a launch without saved state. Whichever of refreshList and onServiceConnected
   * first finds both a playlist and a service may start track 0, and then clears it so a reconnect
   * cannot start it again.
   */
  private boolean needsInitialLoad;
  /**
   * Set by onRetainCustomNonConfigurationInstance when the activity is being recreated for a
   * configuration change, and cleared in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action item. It is null before the options menu exists and whenever needRefreshAction
   * is false, which is why startRefreshProgress can only defer the spinner in those cases.
   */
  private MenuItem refreshItem;
  /**
   * Records a progress request made before refreshItem existed; onCreateOptionsMenu replays it,
   * and instance state keeps it across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item; set for expandable playlists and saved in
   * instance state.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is up; the dialog's OK and cancel clear it, and on recreation
   * it makes onCreate reload the playlist with a zero max age.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private AudioCacheStore cacheStore;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate picks a label id from ListeningLabels; that label fills the share text when
   * no track text is available.
   */
  int stationId = -1;
  /**
   * Request code (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
   * answer; -1 in both means nothing is pending. They must survive the round trip through a
   * rationale dialog, the system permission prompt or the system settings screen.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences each time onStart runs.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Tints for active controls and for the inactive shuffle and repeat icons; these literal
   * starting values hold only until setToolbarColors, which onCreate calls, replaces them.
   */
  private int themeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound is true once audioConnection connects; bindRequested is raised when a bind is
   * issued so onStart does not bind a second time while a connection is still pending. onStop
   * clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  /**
   * Per-action switches for the context menu entries and the share action; all start true, and
   * onCreateContextMenu, onContextItemSelected and onCreateOptionsMenu consult them.
   */
  private boolean showRingtoneOption = true;
  private boolean showNotificationOption = true;
  private boolean showAlarmOption = true;
  private boolean showShareOption = true;
  private boolean showShareAction = true;
  /**
   * Next visibility for the blinking time label: true means the next tick shows it, false hides
   * it.
   */
  private boolean blinkVisible = false;
  /**
   * Handler bound to the thread that creates the activity, used to move dialog work from lookup
   * callbacks back onto that thread.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured at the end of onCreate.
   */
  private int lastRotation = -1;
  /**
   * Connection for AudioService. On connect it syncs the screen with the service and reconciles
   * the service's playlist with this screen's.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName name, IBinder bind)
    {
      // Unwraps the service from the ServiceBinder the service returns; the cast assumes the bound
      // service is an AudioService.
      audioService = (AudioService)((ServiceBinder)bind).serviceRef.get();
      serviceBound = true;
      // Refreshes first so the seek bar, times and buttons reflect the service before the playlist
      // checks below.
      Audio243689.this.refreshPlayback();
      // A service that is already paused makes the current time label blink, as the Paused
      // broadcast would.
      if (audioService.getState() == AudioService.PlaybackState.Paused) {
        if (Audio243689.this.blinkTimer != null) {
          Audio243689.this.blinkTimer.start();
        }
      }
      if ((playlist != null) && (audioService != null))
      {
        // A service with an empty playlist gets this screen's list without autoplay. A service on
        // an equal list is kept, and this screen adopts the service's instance so index and state
        // are shared and the adapter redraws from it. Any other playlist in the service is left
        // alone.
        Playlist p = audioService.getPlaylist();
        if ((p == null) || (p.size() == 0)) {
          audioService.setPlaylist(playlist);
          // Each hand-off to the service in this class resets startPosition to 0 and turns
          // autoplay off.
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.isSameAs(p))
        {
          playlist = p;
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(p);
          }
        }
        // needsInitialLoad is true only when the activity was created without saved state. It is
        // cleared after the first check so a later reconnect does not restart track 0.
        if (needsInitialLoad)
        {
          // Example: a stopped service, or one paused on a different playlist, starts track 0
          // here; a service paused on this playlist keeps its position.
          boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
          if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playingThis))) {
            Audio243689.this.playTrack(0);
          }
          needsInitialLoad = false;
        }
      }
      // Icons follow the persisted modes read from preferences, not the service's own modes.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }
    
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy.
      serviceBound = false;
    }
  };
  /**
   * Connection for AudioCacheService; on connect it asks the service for this screen's cache file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    public final void onServiceConnected(ComponentName name, IBinder bind)
    {
      cacheService = ((AudioCacheService)((ServiceBinder)bind).serviceRef.get());
      cacheBound = true;
      cacheService.requestCache("Audio243689_cache.dat");
    }
    
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      // cacheStore is dropped together with the binding.
      cacheStore = null;
    }
  };
  /**
   * Toggles the current time label on each tick to show a paused state; it starts on pause and
   * stops when playback prepares, plays or stops, or the activity is destroyed.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    public final void run()
    {
      if (currentTimeView != null)
      {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = (!blinkVisible);
      }
    }
  });
  /**
   * Polls the service once a second. It reposts itself only while the service reports playing, so
   * it ends by itself after a pause or stop, and refreshPlayback starts it again.
   */
  private Runnable progressUpdater = new Runnable()
  {
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          // -1 means the service has no position yet, and the label then shows 0:00.
          if (position != -1)
          {
            seekBar.setProgress(position);
            Audio243689.this.setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            Audio243689.this.setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };
  
  /**
   * Builds the share line for an item. Example: title "Song", artist "Ann", album empty, year
   * "1999" gives "Song (Ann, 1999)"; with shouldShareUri the uri follows after a space. Without a
   * title the uri alone is used. The result is always passed through the listening_to format, so a
   * null item yields that format with an empty argument.
   */
  private String getNowPlayingText(AudioItem item)
  {
    String nowPlayingText = "";
    if (item != null)
    {
      String title = item.title;
      if ((title != null) && (title.length() > 0))
      {
        nowPlayingText = title;
        
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        // Parentheses are added only when at least one of artist, album or year is present, and
        // the first value present gets no leading comma.
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          nowPlayingText = nowPlayingText + " (";
          if (hasArtist)
          {
            nowPlayingText = nowPlayingText + artist;
            if (hasAlbum) {
              nowPlayingText = nowPlayingText + ", " + album;
            }
            if (hasYear) {
              nowPlayingText = nowPlayingText + ", " + year;
            }
          }
          else if (hasAlbum)
          {
            nowPlayingText = nowPlayingText + album;
            if (hasYear) {
              nowPlayingText = nowPlayingText + ", " + year;
            }
          }
          else
          {
            if (hasYear) {
              nowPlayingText = nowPlayingText + year;
            }
          }
          nowPlayingText = nowPlayingText + ")";
        }
        if (item.shouldShareUri()) {
          if (nowPlayingText.length() > 0) {
            nowPlayingText = nowPlayingText + " " + item.uri;
          } else {
            nowPlayingText = nowPlayingText + item.uri;
          }
        }
      }
      else
      {
        // Without a title only the uri is shown, and no artist, album or year is added.
        String url = item.uri;
        if ((url != null) && (url.length() > 0)) {
          nowPlayingText = item.uri;
        }
      }
    }
    nowPlayingText = getString(R.string.listening_to, new Object[] { nowPlayingText });
    
    return nowPlayingText;
  }
  
  /**
   * Acts on a context menu request once storage permission exists. The request is stored in the
   * pending fields first, because the rationale dialog and the system permission prompt answer
   * later, through the dialog listener or onRequestPermissionsResult.
   */
  private void setTrackAsSound(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    
    int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // When the platform asks for a rationale, a dialog explains first and its OK button requests
      // the permission; the negative button or a cancel clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE: 
              // Reads the field, not the parameter, because the listener runs after this method
              // has returned.
              ActivityCompat.requestPermissions(Audio243689.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
              break;
            case DialogInterface.BUTTON_NEGATIVE: 
            default: 
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      }
      else
      {
        // The answer arrives in onRequestPermissionsResult with the same request code.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
      }
    }
    else {
      // Request code 3 maps to type 4 (alarm), while 1 and 2 pass through unchanged, matching the
      // types getTypeName accepts.
      switch (requestCode)
      {
      case 1: 
        setSoundForTrack(trackIndex, 1);
        break;
      case 2: 
        setSoundForTrack(trackIndex, 2);
        break;
      case 3: 
        setSoundForTrack(trackIndex, 4);
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }
  
  /**
   * Asks the manager service to load the saved playlist JSON. onCreate and onRestart pass 86400000
   * (24 × 60 × 60 × 1000, one day), and onCreate passes 0 when track info is being restored. The
   * result returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent loadIntent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager.action.LOAD", null, this, Audio243689_PlaylistManager.class);
    loadIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME", "Audio243689_playlist.json");
    loadIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }
  
  /**
   * Delivers a finished lookup. Clearing pendingItem and trackInfoLoader first marks the lookup
   * done; the UI work is posted to the handler because lookups can finish on another thread.
   */
  void showTrackInfo(final AudioItem item, final TrackResult result)
  {
    pendingItem = null;
    trackInfoLoader = null;
    if (handler != null) {
      handler.post(new Runnable()
      {
        public final void run()
        {
          // Dismisses the progress dialog before the info dialog replaces it.
          removeDialog(3);
          String lineSeparator;
          // TrackResult.empty() means no stream metadata, so only a real result fills the stream
          // section.
          if ((result != null) && (result != TrackResult.empty()))
          {
            // With stream data, the title gets the stream's song title after a blank line, e.g.
            // "News" + separator + separator + "Live Show".
            lineSeparator = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
              trackInfoTitle = (item.title + lineSeparator + lineSeparator + result.getSongTitle());
            } else {
              trackInfoTitle = item.title;
            }
            String shoutcastText = "";
            // Status 0 reads as offline and any other value as online; the listener counts, peak,
            // maximum and bitrate follow, one per line.
            shoutcastText = shoutcastText + (result.status == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online));
            shoutcastText = shoutcastText + lineSeparator + getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) });
            shoutcastText = shoutcastText + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.peakListeners) });
            shoutcastText = shoutcastText + lineSeparator + getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) });
            shoutcastText = shoutcastText + lineSeparator + getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) });
            
            trackInfoShoutcast = shoutcastText;
          }
          else
          {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          // Artist, album and year are blanked here, so onPrepareDialog hides those sections after
          // these lookups.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          
          // showingTrackInfo is raised before showDialog so that onPrepareDialog fills the view.
          showingTrackInfo = true;
          showDialog(2);
          isNewSource(item.uri);
        }
      });
    }
  }
  
  /**
   * Applies a shuffle mode to both playlists and persists it. The service playlist is shuffled
   * only when its order differs from this screen's, so when both already hold the same order (for
   * example the same instance just shuffled above) it is not shuffled a second time.
   */
  private void setShuffleMode(Playlist.PlaylistMode mode, String toastMessage)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = mode;
      if (mode == Playlist.PlaylistMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = mode;
      
      boolean reshuffle = true;
      if (playlist != null) {
        reshuffle = !servicePlaylist.hasSameOrder(playlist);
      }
      if ((mode == Playlist.PlaylistMode.SHUFFLE) && (reshuffle)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(mode);
    
    // Saved under PLAYLIST_MODE in the preference file that getShuffleMode reads; commit writes
    // synchronously before the toast shows.
    SharedPreferences prefs = getSharedPreferences("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioActivity", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }
  
  /**
   * SHUFFLE keeps the current drawable and tints it with themeColor; SEQUENTIAL and any other mode
   * restore the shuffle drawable in inactiveColor.
   */
  private void updateShuffleIcon(Playlist.PlaylistMode mode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (mode)
      {
      default: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE: 
        button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        break;
      case SEQUENTIAL: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }
  
  /**
   * Sets the repeat mode on the service and on this playlist, updates the icon, then persists it
   * under REPEAT_MODE for getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIcon(mode);
    
    SharedPreferences prefs = getSharedPreferences("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioActivity", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }
  
  /**
   * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted with
   * themeColor, while OFF and any other mode use inactiveColor.
   */
  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
    if (button != null) {
      switch (mode)
      {
      default: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        break;
      case OFF: 
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
    }
  }
  
  /**
   * OK and Cancel share one click listener, which tells them apart by its which argument; back
   * presses and outside taps go to cancelListener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * isPlaying means playback is running. Pause shows only when the service is also on this screen's
   * playlist, otherwise play shows. 8 is GONE and 0 is VISIBLE, so exactly one of the two buttons
   * takes space.
   */
  private void updateButtons(boolean isPlaying)
  {
    boolean showPause = (isPlaying) && (isPlayingCurrentPlaylist());
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null)
    {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null)
    {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * True when the file the cache service maps the uri to exists on disk; false with no cache
   * service or an empty uri.
   */
  private boolean isCachedFile(String uri)
  {
    boolean cached = false;
    if ((cacheService != null) && (uri != null) && (uri.length() > 0))
    {
      File fileCheck = new File(cacheService.getPath(uri));
      if (fileCheck.exists()) {
        cached = true;
      }
    }
    return cached;
  }
  
  /**
   * True for any non-null url except the one stored in lastBadHtml; onPrepareDialog uses it to
   * skip fetching a live source recorded there.
   */
  private boolean isNewSource(String url)
  {
    boolean newSource = (url != null) && (!url.equals(lastBadHtml));
    return newSource;
  }
  
  /**
   * Used when canWriteSettings is false. The dialog's OK opens the system screen for changing
   * system settings for this package with request code 50; onActivityResult then checks again and
   * resumes the pending request.
   */
  private void requestWriteSettings(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot"));
          startActivityForResult(intent, 50);
          break;
        case DialogInterface.BUTTON_NEGATIVE: 
        default: 
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }
  
  // Hands a freshly loaded playlist to the service, keeping the track the service is on.
  private void applyLoadedPlaylist(Playlist newPlaylist)
  {
    if ((audioService != null) && (newPlaylist != null))
    {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null)
      {
        Playlist.reset();
        // When the service is on this screen's playlist, only the state copy below is needed.
        // Otherwise the new playlist must equal the service's list, or the method returns and the
        // service keeps what it plays.
        if (!currentPlaylist.matches(playlist))
        {
          if (!currentPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int trackIndex = currentPlaylist.getCurrentIndex();
          // The stored index is trusted only if it still points at the service's current item;
          // otherwise that item is searched in the new list, first as an item and then by uri,
          // ending at -1 when it is absent.
          if ((trackIndex == -1) || (!AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null)
            {
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOf(currentItem.uri);
              }
            }
            else
            {
              trackIndex = -1;
            }
          }
          // An index of -1 or one out of range leaves the new playlist's own index untouched.
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }
        // Carries the player state over so the new list reflects what the service is doing.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }
  
  /**
   * Reuses one Toast so a new message replaces the current one instead of queueing behind it;
   * empty or null messages are ignored.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  /**
   * A color of -1 means none was supplied, so themeColor falls back to the foreground of the
   * toolbar_theme attribute, or stays as it was if that attribute is missing. inactiveColor starts
   * equal to themeColor and is derived from the theme when available. Both are then pushed onto
   * each control that exists.
   */
  private void setToolbarColors(int color)
  {
    if (color == -1)
    {
      int fallbackId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (fallbackId != 0) {
        themeColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, fallbackId));
      }
    }
    else
    {
      themeColor = color;
    }
    inactiveColor = themeColor;
    int overlayId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (overlayId != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, overlayId), themeColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(themeColor);
    }
    TextView currentView = (TextView)findViewById(R.id.time_current);
    if (currentView != null) {
      currentView.setTextColor(themeColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalView = (TextView)findViewById(R.id.time_total);
    if (totalView != null) {
      totalView.setTextColor(themeColor);
    }
  }
  
  /**
   * Checks that external storage is mounted, that the item exists and is not a live stream, and
   * that a ringtone (type 1) is set only on a device with telephony; it then hands item, folder
   * and type to SetRingtoneService. Each refusal shows a long toast.
   */
  private void setSoundForTrack(int trackIndex, int type)
  {
    String state = Environment.getExternalStorageState();
    if ("mounted".equals(state))
    {
      if (playlist != null)
      {
        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }
        if (item != null) {
          if (!item.source.isLive())
          {
            if ((!hasTelephony()) && (type == 1)) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              
              intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.RINGTONE_TYPE", type);
              startService(intent);
            }
          }
          else {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getTypeName(type) }), Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getTypeName(type) }), Toast.LENGTH_LONG).show();
    }
  }
  
  private void setTotalTime(String timeText)
  {
    if (totalTimeView == null) {
      totalTimeView = ((TextView)findViewById(R.id.time_total));
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }
  
  /**
   * Selects the track, then starts the service's play action for that index. The item comes from
   * the adapter, so refreshList must have installed one; with no item or no service nothing is
   * sent. titleView is reset so the next refreshPlayback reloads the now-playing text.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(trackIndex);
    }
    if ((item != null) && (audioService != null))
    {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      titleView = null;
      // If not yet bound, binding with the same intent lets onServiceConnected refresh the screen;
      // when already bound, the refresh happens directly.
      if (!serviceBound)
      {
        bindRequested = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      else
      {
        refreshPlayback();
      }
    }
  }
  
  private void setCurrentTime(String timeText)
  {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }
  
  /**
   * Returns "audio_event".
   */
  private static String getEventAction()
  {
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Maps a ringtone type to its label. Only 1, 2 and 4 are accepted and anything else throws, so
   * callers must pass the mapped type, not request code 3.
   */
  private String getTypeName(int type)
  {
    String typeName;
    switch (type)
    {
    default: 
      throw new IllegalArgumentException("Invalid type: " + type);
    case 1: 
      typeName = getString(R.string.ringtone);
      break;
    case 2: 
      typeName = getString(R.string.notification_sound);
      break;
    case 4: 
      typeName = getString(R.string.alarm_sound);
      break;
    }
    return typeName;
  }
  
  /**
   * Stores and shows the status line; the title view is looked up on demand and may be missing.
   */
  private void setStatusText(String text)
  {
    statusText = text;
    if (titleView == null) {
      titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }
  
  /**
   * Asks the manager to build the playlist from the resource arrays and save it afterwards. The
   * starting playlist, carrying path, expand mode and the persisted modes, is published through
   * setCurrentPlaylist before the intent is sent so the manager finds it. The refresh spinner runs
   * until a PLAYLIST_EXPANDED broadcast or an ERROR with status ERROR_EXPANDING stops it.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio243689_PlaylistManager.class);
    
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    
    builder.path = "Audio243689/playlist_679366_672437_243689";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    
    Audio243689_PlaylistManager.setCurrentPlaylist(builder.build());
    
    expandIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILES_RES_ID", R.array.Audio243689_track_files);
    expandIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio243689_track_titles);
    expandIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio243689_track_descriptions);
    expandIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio243689_track_types);
    expandIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME", "Audio243689_playlist.json");
    expandIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshProgress();
  }
  
  /**
   * Shows the playlist: the first call installs a PlaylistAdapter, later calls swap its playlist.
   * The list then scrolls back to the row saved by saveListPosition, or row 0 when none was saved.
   */
  private void refreshList()
  {
    if (recyclerView != null)
    {
      if (recyclerView.getAdapter() == null)
      {
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio243689);
        recyclerView.setAdapter(adapter);
      }
      else
      {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        int listIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      // Same fresh-launch rule as onServiceConnected: track 0 starts when the service is stopped,
      // or paused on a different playlist; the flag is cleared either way so this happens once.
      if ((needsInitialLoad) && (playlist != null) && (audioService != null))
      {
        boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
        if ((audioService.isStopped()) || ((audioService.isPaused()) && (!playingThis))) {
          playTrack(0);
        }
        needsInitialLoad = false;
      }
    }
  }
  
  /**
   * Reads the persisted repeat mode, defaulting to OFF when nothing is stored. RepeatMode.valueOf
   * throws on a stored name that is not one of its constants. Without preferences the mode falls
   * back to the playlist, then the service, then OFF.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    
    SharedPreferences prefs = getSharedPreferences("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF
        .name()));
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
   * Reads the persisted shuffle mode, defaulting to SEQUENTIAL when nothing is stored; valueOf
   * throws on an unknown stored name. Without preferences it falls back to the playlist, then the
   * service, then SEQUENTIAL.
   */
  private Playlist.PlaylistMode getShuffleMode()
  {
    Playlist.PlaylistMode shuffleMode = null;
    
    SharedPreferences prefs = getSharedPreferences("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL
        .name()));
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
   * Remembers the first fully visible row (-1, when no row is fully visible, becomes 0) plus the
   * playlist's player state and current index, in this activity's own preferences; refreshList
   * reads listIndex back.
   */
  private void saveListPosition()
  {
    if (layoutManager != null)
    {
      int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstPosition == -1) {
        firstPosition = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", firstPosition);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }
  
  /**
   * True when the service holds a playlist equal to this one, whatever its playback state; most
   * controls use it to decide whether to drive the service or only move the local index.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    boolean isPlaying = (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    return isPlaying;
  }
  
  /**
   * Below API 23 the settings permission is granted at install time, so no runtime check is
   * needed.
   */
  private boolean canWriteSettings()
  {
    boolean can;
    if (Build.VERSION.SDK_INT < 23) {
      can = true;
    } else {
      can = Settings.System.canWrite(this);
    }
    return can;
  }
  
  /**
   * Assumes telephony unless the TelephonyManager exists and reports PHONE_TYPE_NONE.
   */
  private boolean hasTelephony()
  {
    boolean has = true;
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    if ((telephonyManager != null) && 
      (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
      has = false;
    }
    return has;
  }
  
  /**
   * Expanding the refresh item's action view shows the progress spinner; without the menu the
   * request is remembered for onCreateOptionsMenu.
   */
  private void startRefreshProgress()
  {
    if (refreshItem != null)
    {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    }
    else
    {
      startProgressWhenReady = true;
    }
  }
  
  /**
   * Also drops any deferred request so a later menu creation does not start the spinner again.
   */
  private void stopRefreshProgress()
  {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    startProgressWhenReady = false;
  }
  
  /**
   * Syncs seek bar, times, title and buttons with the service. The seek bar is looked up on each
   * call because onStop clears it, and it is enabled only while the service is on this playlist.
   * Max is the track duration, positions and durations of -1 show 0:00, and the one-second poller
   * starts while playing.
   */
  private void refreshPlayback()
  {
    seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (seekBar != null) {
      if ((audioService != null) && (isPlayingCurrentPlaylist()))
      {
        seekBar.setEnabled(true);
        if (audioService.hasTrack())
        {
          seekBar.setMax(audioService.getDuration());
          // The status text is pulled from the service only when titleView is null, which
          // playTrack and onStop arrange.
          if (titleView == null) {
            setStatusText(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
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
          if (duration != -1) {
            setTotalTime(TimeFormatter.format(duration));
          } else {
            setTotalTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }
        // User drags seek the service only when it is on this playlist; the time label follows the
        // drag in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if ((fromUser) && (audioService != null))
            {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              Audio243689.this.setCurrentTime(TimeFormatter.format(progress));
            }
          }
          
          public final void onStartTrackingTouch(SeekBar seekBar) {}
          
          public final void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updateButtons(audioService.isPlaying());
      }
      else
      {
        seekBar.setEnabled(false);
      }
    }
  }
  
  /**
   * Publishes the playlist through the manager's static slot, then asks it to save to the same
   * JSON file loadPlaylist reads.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager.action.SAVE", null, this, Audio243689_PlaylistManager.class);
    
    saveIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME", "Audio243689_playlist.json");
    Audio243689_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }
  
  /**
   * Row taps start that track; negative positions are ignored.
   */
  @Override
  public final void onTrackClick(int position)
  {
    if (position >= 0)
    {
      playTrack(position);
      getEventAction();
      getActivityTitleForAnalytics();
    }
  }
  
  /**
   * Group id encodes the action and item id the row position, which onContextItemSelected decodes:
   * 6 info, 1 ringtone (only with telephony), 2 notification, 3 alarm, 4 share. A null item gets a
   * generic header and no info entry.
   */
  @Override
  public final void onCreateContextMenu(ContextMenu menu, int position)
  {
    if ((playlist != null) && (playlist.isValidIndex(position)))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((showRingtoneOption) && (hasTelephony())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationOption) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmOption) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareOption) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio243689_activity_title);
  }
  
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }
  
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Request 50 is the return from the system settings screen. If the permission is now granted and
   * a request is pending, setTrackAsSound resumes it; otherwise the pending request is dropped.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50) {
      if (canWriteSettings())
      {
        if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
          setTrackAsSound(pendingRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  /**
   * Dispatches the control bar buttons by view id; null views are ignored.
   */
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        // Play hands this playlist to the service and starts it at the playlist's current index,
        // or 0 without a playlist, with player type 0.
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          
          intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.PLAYER_TYPE", 0);
          startService(intent);
          
          getEventAction();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          
          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
        // With the service on this playlist, the service moves tracks itself; otherwise only the
        // local index moves and the rows redraw to show the new selection.
        if (isPlayingCurrentPlaylist())
        {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.previous();
          
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // Toggles between SEQUENTIAL and SHUFFLE based on the persisted mode, with a toast naming
        // the new state.
        if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
          setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a toast.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode)
        {
        case OFF: 
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          
          break;
        case ONE_TRACK: 
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          
          break;
        case ALL_TRACKS: 
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        }
      }
    }
  }
  
  /**
   * Decodes context menu choices: the item id is the row position and the group id the action.
   * Groups 1 to 3 need the settings permission and go through setTrackAsSound or
   * requestWriteSettings. An item id of -1 or an unknown group goes to the base class.
   */
  public boolean onContextItemSelected(MenuItem item)
  {
    boolean handled = false;
    
    int position = item.getItemId();
    if (position != -1)
    {
      handled = true;
      switch (item.getGroupId())
      {
      case 1: 
        if (showRingtoneOption)
        {
          if (canWriteSettings()) {
            setTrackAsSound(1, position);
          } else {
            requestWriteSettings(1, position);
          }
        }
        break;
      case 2: 
        if (showNotificationOption)
        {
          if (canWriteSettings()) {
            setTrackAsSound(2, position);
          } else {
            requestWriteSettings(2, position);
          }
        }
        break;
      case 3: 
        if (showAlarmOption)
        {
          if (canWriteSettings()) {
            setTrackAsSound(3, position);
          } else {
            requestWriteSettings(3, position);
          }
        }
        break;
      case 4: 
        if (showShareOption)
        {
          Intent shareIntent = null;
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
              // If the formatted share text comes back empty, the station label is shared instead.
              String shareString = getNowPlayingText(audioItem);
              if (shareString.length() == 0) {
                shareString = getString(R.string.listening_to, new Object[] { ListeningLabels.getLabel(this, stationId) });
              }
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", shareString);
            }
            else
            {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else
          {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      case 6: 
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null)
          {
            audioItem.source.isLive();
            // pendingItem must be set before showDialog(3), because onPrepareDialog reads it to
            // start the lookup.
            pendingItem = audioItem;
            showDialog(3);
          }
        }
        break;
      // Groups 14 and 15 both start the chosen track.
      case 15: 
        playTrack(position);
        
        getEventAction();
        getActivityTitleForAnalytics();
        break;
      case 14: 
        playTrack(position);
        
        getEventAction();
        getActivityTitleForAnalytics();
        break;
      // Stop and pause act only when the row is the track the service is on in this playlist.
      case 17: 
        if ((audioService != null) && (playlist != null))
        {
          boolean isCurrentTrack = (isPlayingCurrentPlaylist()) && (playlist.isCurrentIndex(position));
          if (isCurrentTrack)
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            
            startService(stopIntent);
          }
        }
        break;
      case 16: 
        if ((audioService != null) && (playlist != null))
        {
          boolean isCurrentTrack = (isPlayingCurrentPlaylist()) && (playlist.isCurrentIndex(position));
          if (isCurrentTrack)
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            
            startService(pauseIntent);
          }
        }
        break;
      // Restart: the current track seeks to 0 and its cached progress is reset; other rows only
      // get their cached progress reset, which needs the cache service. Rows redraw when anything
      // was reset.
      case 18: 
        if ((audioService != null) && (playlist != null))
        {
          boolean refreshList = false;
          boolean isCurrentTrack = (isPlayingCurrentPlaylist()) && (playlist.isCurrentIndex(position));
          if (isCurrentTrack)
          {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null)
            {
              String uri = playlist.getUri(position);
              cacheService.setProgress(uri, 0);
            }
            refreshList = true;
          }
          else if (cacheService != null)
          {
            String uri = playlist.getUri(position);
            cacheService.setProgress(uri, 0);
            refreshList = true;
          }
          if (refreshList)
          {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Downloads only cacheable, non-live items, directly through a bound cache service or by
      // starting it with a DOWNLOAD intent when unbound. Group 11 asks for autoplay after the
      // download, group 12 does not.
      case 11: 
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.source.isLive()))
          {
            if (cacheService != null)
            {
              cacheService.download(audioItem.uri, false, true);
            }
            else
            {
              Intent downloadIntent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              
              downloadIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI", audioItem.uri);
              
              downloadIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.AUTOPLAY", true);
              startService(downloadIntent);
            }
            getEventAction();
            getActivityTitleForAnalytics();
          }
        }
        break;
      case 12: 
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if ((audioItem != null) && (audioItem.isCacheable()) && (!audioItem.source.isLive()))
          {
            if (cacheService != null)
            {
              cacheService.download(audioItem.uri, false, false);
            }
            else
            {
              Intent downloadIntent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              
              downloadIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI", audioItem.uri);
              
              downloadIntent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;
      // Cancel requires a bound cache service, while delete falls back to a DELETE intent when
      // unbound.
      case 13: 
        if ((playlist != null) && (cacheService != null))
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      case 19: 
        if (playlist != null)
        {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (cacheService != null)
            {
              cacheService.deleteDownload(audioItem.uri);
            }
            else
            {
              Intent intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              
              intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI", audioItem.uri);
              
              startService(intent);
            }
          }
        }
        break;
      default: 
        handled = super.onContextItemSelected(item);
      }
    }
    else
    {
      handled = super.onContextItemSelected(item);
    }
    return handled;
  }
  
  /**
   * Builds the screen: inflates the control bar, wires the buttons, restores dialog and status
   * state, then decides where the playlist comes from.
   */
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    setToolbarTitle(R.string.Audio243689_activity_title);
    
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated root keep its own id.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size.
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);
    
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // The label id is picked once; -1 means not yet chosen.
    if (stationId == -1) {
      stationId = ListeningLabels.pickLabelId(this);
    }
    boolean resumeTrackInfo = false;
    if (savedInstanceState != null)
    {
      // resumeTrackInfo is true when the info dialog was showing or a lookup was in flight when
      // state was saved.
      resumeTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        resumeTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setStatusText(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    // Only a launch without saved state may autostart track 0.
    needsInitialLoad = (savedInstanceState == null);
    // If the manager is idle, an expandable playlist is loaded from its saved JSON with a one-day
    // max age, or 0 when track info is being resumed; otherwise the playlist is built directly
    // from the resource arrays and shown.
    if (!Audio243689_PlaylistManager.isLoadingOrExpanding(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio243689_track_types, R.array.Audio243689_track_files);
      if (playlistExpandable)
      {
        needRefreshAction = true;
        long maxAge = 86400000L;
        if ((showingTrackInfo) || (resumeTrackInfo)) {
          maxAge = 0L;
        }
        loadPlaylist(maxAge);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        
        builder.path = "Audio243689/playlist_679366_672437_243689";
        Playlist.PlaylistBuilder configured = builder.fromResources(this, R.array.Audio243689_track_files, R.array.Audio243689_track_titles, R.array.Audio243689_track_descriptions, R.array.Audio243689_track_types);
        
        configured.expandMode = Playlist.ExpandMode.AUTOMATIC;
        
        configured.shuffleMode = getShuffleMode();
        configured.repeatMode = getRepeatMode();
        configured.ownerClassName = getClass().getName();
        
        playlist = configured.build();
        refreshList();
      }
    }
    else
    {
      // The manager is busy, so this screen waits for its broadcast; a fresh launch still works
      // out whether a refresh action is needed, and a running expansion shows the spinner.
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio243689_track_types, R.array.Audio243689_track_files);
        
        needRefreshAction = playlistExpandable;
      }
      if (Audio243689_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }
    // Volume keys adjust music volume while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, contentAdLayout);
    
    WindowManager wm = (WindowManager)getSystemService("window");
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 selects theme-derived colors until onToolbarSwatchReady supplies real ones.
    setToolbarColors(-1);
  }
  
  /**
   * Dialog 2 is the track info view, inflated here and filled by onPrepareDialog each time it
   * shows; OK or cancel clears showingTrackInfo so it is not restored. Dialog 3 is an
   * indeterminate progress dialog whose cancel stops the lookup. Other ids go to the base class.
   */
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog = null;
    switch (id)
    {
    default: 
      dialog = super.onCreateDialog(id);
      break;
    case 2: 
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this).setTitle(null).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      });
      dialog = builder.create();
      break;
    case 3: 
      ProgressDialog progressDialog = new ProgressDialog(this);
      
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public final void onCancel(DialogInterface dialog)
        {
          if (trackInfoLoader != null)
          {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
            pendingItem = null;
            Audio243689.this.removeDialog(3);
          }
        }
      });
      dialog = progressDialog;
    }
    return dialog;
  }
  
  /**
   * The share item is shown as an action when enabled. The refresh item is kept only when
   * needRefreshAction is set, and a deferred progress request is replayed now that the item
   * exists.
   */
  public boolean onCreateOptionsMenu(Menu menu)
  {
    boolean retVal = true;
    
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction)
    {
      MenuItem miShare = menu.findItem(R.id.share);
      if (miShare != null)
      {
        miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (miShare != null)
        {
          miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          miShare.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction)
    {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshProgress();
      }
    }
    else
    {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The base class overload finishes menu setup with the same inflater.
    retVal = super.onCreateOptionsMenu(inflater, menu, false);
    
    return retVal;
  }
  
  /**
   * Cancels any lookup and the blink timer; audioService is dropped so later callbacks see null.
   */
  protected void onDestroy()
  {
    super.onDestroy();
    if (trackInfoLoader != null)
    {
      trackInfoLoader.cancel(true);
      trackInfoLoader = null;
    }
    pendingItem = null;
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
    audioService = null;
  }
  
  /**
   * Menu actions. Share builds its text from the service's current track when it has one, skipping
   * the no_track placeholder and adding the uri when shouldShareUri allows; otherwise from the
   * playlist's current item; otherwise from the station label.
   */
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    
    int id = item.getItemId();
    switch (id)
    {
    default: 
      break;
    case R.id.share: 
      String nowPlaying = "";
      if ((audioService != null) && (audioService.hasTrack()))
      {
        String trackTitle = audioService.getNowPlayingText();
        if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
          nowPlaying = getString(R.string.listening_to, new Object[] { trackTitle });
        }
        AudioItem audioItem = audioService.getCurrentItem();
        if ((audioItem != null) && (audioItem.shouldShareUri())) {
          if (nowPlaying.length() > 0) {
            nowPlaying = nowPlaying + " " + audioItem.uri;
          } else {
            nowPlaying = nowPlaying + audioItem.uri;
          }
        }
      }
      else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
      {
        AudioItem audioItem = playlist.getCurrentItem();
        nowPlaying = getNowPlayingText(audioItem);
      }
      if (nowPlaying.length() == 0) {
        nowPlaying = getString(R.string.listening_to, new Object[] { ListeningLabels.getLabel(this, stationId) });
      }
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", nowPlaying);
      startActivity(shareIntent);
      
      handled = true;
      break;
    case R.id.stop: 
      handled = true;
      if (audioService != null)
      {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        
        startService(intent);
      }
      break;
    case R.id.refresh: 
      handled = true;
      saveListPosition();
      expandPlaylist();
      
      getEventAction();
      getActivityTitleForAnalytics();
      break;
    // Shuffle items leave handled false, so the return value comes from the base class.
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
      break;
    // Repeat items need a playlist; without one they also fall through to the base class.
    case R.id.repeat_mode_off: 
      if (playlist != null)
      {
        handled = true;
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      }
      break;
    case R.id.repeat_mode_single: 
      if (playlist != null)
      {
        handled = true;
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      }
      break;
    case R.id.repeat_mode_all: 
      if (playlist != null)
      {
        handled = true;
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      }
      break;
    case R.id.goto_current_track: 
      handled = true;
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    }
    // Returns true when this method or the base class handled the item.
    if ((!handled) && (!super.onOptionsItemSelected(item))) {
      handled = false;
    } else {
      handled = true;
    }
    return handled;
  }
  
  /**
   * Saving here covers both leaving the screen and recreation.
   */
  protected void onPause()
  {
    super.onPause();
    saveListPosition();
    retainingInstance = false;
  }
  
  /**
   * Dialog 2 fills the five sections, hiding each heading, divider and text together when its
   * string is empty. Dialog 3 starts the lookup for pendingItem.
   */
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            titleView.setText(trackInfoTitle);
          } else {
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }
        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistView != null)
          {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumView != null)
          {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearView != null)
          {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null)
          {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        }
        heading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null)
          {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);
            
            // Scrolling is posted so it runs after layout has measured the new text.
            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
              scroll.post(new Runnable()
              {
                public final void run()
                {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else
        {
          if (heading != null) {
            heading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3)
    {
      // Live items are fetched over the network unless isNewSource rejects the uri, which shows an
      // empty result at once. Other items read their tags from an asset file descriptor or from a
      // stream.
      AudioItem item = pendingItem;
      if (item != null) {
        if (item.source.isLive())
        {
          if (isNewSource(item.uri))
          {
            pendingItem = item;
            StreamInfoListener listener = new StreamInfoListener(this, item);
            Fetcher fetcher = new Fetcher(listener);
            trackInfoLoader = fetcher;
            fetcher.execute(new String[] { item.uri });
          }
          else
          {
            showTrackInfo(item, TrackResult.empty());
          }
        }
        else
        {
          pendingItem = item;
          Audio243689$17 callback = new Audio243689$17(this, item);
          if (item.isAsset())
          {
            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
            
            trackInfoLoader = task;
            try
            {
              String uri = item.uri;
              String folder = (playlist != null) ? playlist.folder : null;
              if ((folder != null) && (!"".equals(folder))) {
                // Assets are opened under the playlist folder, e.g. folder "sounds" and uri
                // "a.mp3" open "sounds/a.mp3".
                uri = folder + "/" + uri;
              }
              task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
            }
            catch (IOException e)
            {
              // Opening the asset failed, so the lookup is cleared and an error runnable is posted
              // to the handler.
              e.printStackTrace();
              trackInfoLoader = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new AssetErrorRunnable(this, item));
              }
            }
          }
          else
          {
            StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
            
            trackInfoLoader = task;
            task.execute(new String[] { item.uri });
          }
        }
      } else if (handler != null) {
        // With no pending item, a runnable posted to the handler reports it.
        handler.post(new NoItemRunnable(this));
      }
    }
  }
  
  /**
   * Checks the submenu entries matching the persisted shuffle and repeat modes before the menu
   * shows.
   */
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem mi = menu.findItem(R.id.shuffle_mode);
    if (mi != null)
    {
      SubMenu sm = mi.getSubMenu();
      if (sm != null)
      {
        Playlist.PlaylistMode shuffleMode = getShuffleMode();
        
        MenuItem checkedItem = sm.findItem(shuffleMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
    mi = menu.findItem(R.id.repeat_mode);
    if (mi != null)
    {
      SubMenu sm = mi.getSubMenu();
      if (sm != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int repeatItemResourceId = R.id.repeat_mode_single;
        switch (repeatMode)
        {
        case OFF: 
          repeatItemResourceId = R.id.repeat_mode_off;
          break;
        case ONE_TRACK: 
          repeatItemResourceId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          repeatItemResourceId = R.id.repeat_mode_all;
          break;
        default: 
          repeatItemResourceId = R.id.repeat_mode_off;
        }
        MenuItem checkedItem = sm.findItem(repeatItemResourceId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * Answer to the storage request from setTrackAsSound. grantResults[0] of 0 is
   * PERMISSION_GRANTED, and code 3 again maps to type 4. The pending request is cleared whatever
   * the answer.
   */
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      // grantResults can be empty when the request is interrupted, so its length is checked first.
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setSoundForTrack(pendingTrackIndex, 1);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setSoundForTrack(pendingTrackIndex, 2);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setSoundForTrack(pendingTrackIndex, 4);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }
  
  /**
   * For expandable playlists, returning to the screen refreshes the ad and reruns the manager step
   * its status calls for: EXPANDED expands again, SAVED reloads with a one-day max age.
   */
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdManager.refresh();
      
      PlaylistStatus status = Audio243689_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }
  
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  protected void onResume()
  {
    super.onResume();
  }
  
  /**
   * Marks a recreation for a configuration change; onPause clears the flag.
   */
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Writes the keys onCreate reads back. The dialog scroll offset is read from the live view only
   * while the dialog is showing; otherwise no offset is written and onCreate uses 0.
   */
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if ((showingTrackInfo) && (trackInfoView != null))
    {
      View scroll = trackInfoView.findViewById(R.id.scrollview);
      if (scroll != null)
      {
        trackInfoScrollY = scroll.getScrollY();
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
   * Binds to AudioService with the START action and player type 0 unless already bound or binding,
   * binds to the cache service, and registers each of the three receivers once; onStop reverses
   * every step. refreshPlayback then updates from any service already known.
   */
  protected void onStart()
  {
    super.onStart();
    
    playerType = PodcastPreferences.getPlayerType(this);
    if ((!serviceBound) && (!bindRequested))
    {
      bindRequested = true;
      Intent intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.audio.action.START", null, this, AudioService.class);
      
      intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.PLAYER_TYPE", 0);
      
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    // Bind to the audio cache service; cacheConnection then requests this screen's cache
    if (!cacheBound)
    {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.STATE_CHANGED");
      
      intentFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.ERROR");
      
      intentFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.RINGTONE_SET");
      
      ringtoneFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    if (playlistReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager.broadcast.PLAYLIST_LOADED");
      
      playlistFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager.broadcast.ERROR");
      
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, playlistFilter);
      }
    }
    refreshPlayback();
  }
  
  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels cache
   * sync, unbinds both services, unregisters the receivers, and drops view references so the next
   * start looks them up again.
   */
  protected void onStop()
  {
    super.onStop();
    if ((playlistExpandable) && (!Audio243689_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound)
    {
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }
    // Unbind audio cache service
    if (cacheBound)
    {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioServiceReceiver != null)
    {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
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
    titleView = null;
    seekBar = null;
    stopRefreshProgress();
  }
  
  /**
   * A vibrantColor of -1 leaves the control bar background alone; overlayColor goes to
   * setToolbarColors, where -1 means use the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int vibrantColor, int overlayColor)
  {
    if (vibrantColor != -1)
    {
      toolbarColor = vibrantColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    setToolbarColors(overlayColor);
  }
  
  protected void onUserLeaveHint() {}
  
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  static
  {
    sEnabled = true;
  }
  
  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver() {}
    
    public void onReceive(Context context, Intent intent) {}
  }
  
  /**
   * Reacts to playlist manager results: load, failed load, expansion and errors.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    public PlaylistManagerReceiver() {}
    
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Worked out before playlist is replaced, so it compares the service with the previous
        // list: true when the service has no playlist or holds the old one.
        boolean isLoadedPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
        
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode shuffleMode = getShuffleMode();
        
        // Reads the list the manager published in its static slot.
        Playlist loadedPlaylist = Audio243689_PlaylistManager.currentPlaylist();
        if (loadedPlaylist != null)
        {
          // The loaded list takes the persisted modes, is reconciled with the service, shown and
          // saved again.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          applyLoadedPlaylist(playlist);
          refreshList();
          
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          savePlaylist();
          if (isLoadedPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlayback();
          if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }
      else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // There is no saved playlist to load, so it is expanded from the resources instead.
        expandPlaylist();
      }
      else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // Same as the loaded branch except that nothing is saved, and the spinner stops even when
        // no list was published.
        boolean isLoadedPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));
        
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.PlaylistMode shuffleMode = getShuffleMode();
        
        Playlist loadedPlaylist = Audio243689_PlaylistManager.currentPlaylist();
        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          
          applyLoadedPlaylist(playlist);
          refreshList();
          
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (isLoadedPlaylist)
          {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        stopRefreshProgress();
      }
      else if ((!"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        && ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio243689.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        // Only ERROR reaches this branch; an ERROR_EXPANDING status stops the spinner and other
        // statuses are ignored. PlaylistStatus.valueOf throws on an unknown name.
        String playlistStatus = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.STATUS");
        if (playlistStatus != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
          switch (status)
          {
          case ERROR_EXPANDING: 
            stopRefreshProgress();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  /**
   * Applies playback broadcasts, ignoring every one of them unless the service is on this screen's
   * playlist.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    public AudioServiceReceiver() {}
    
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (isPlayingCurrentPlaylist()) {
        if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.STATE_CHANGED".equals(action))
        {
          String stateName = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.STATE");
          
          intent.getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.PLAYER_TYPE", 0);
          
          // valueOf throws if the state extra is missing or is not a PlaybackState name.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
          switch (state)
          {
          case Preparing: 
            if (audioService != null) {
              setStatusText(audioService.getNowPlayingText());
            }
            updateButtons(true);
            if ((blinkTimer != null) && (currentTimeView != null))
            {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            
            break;
          case Playing: 
            refreshPlayback();
            updateButtons(true);
            if ((blinkTimer != null) && (currentTimeView != null))
            {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused: 
            updateButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          // Stopped resets progress and buttons; the title is cleared unless it is null or already
          // the no_track text, and the break from that check still reaches the adapter refresh
          // after the switch.
          case Stopped: 
            if (seekBar == null) {
              seekBar = ((SeekBar)findViewById(R.id.seekbar));
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            
            updateButtons(false);
            if ((blinkTimer != null) && (currentTimeView != null))
            {
              blinkTimer.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if ((statusText == null) || 
              (statusText.equals(getString(R.string.no_track)))) {
              break;
            }
            setStatusText("");
          }
          // Each state change redraws the rows so per-track indicators match the service.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            int position = intent.getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
        }
        else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String nowPlayingText = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.NOW_PLAYING_TEXT");
          if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
          {
            // While stopped, a late now-playing update must not overwrite the cleared title.
            if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
              && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
              nowPlayingText = "";
            }
          }
          else
          {
            // An empty or missing text shows no_track.
            nowPlayingText = getString(R.string.no_track);
          }
          setStatusText(nowPlayingText);
        }
        else if ((!"com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.TRACK_CHANGED".equals(action))
          && ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.ERROR".equals(action)))
        {
          // Only ERROR reaches here, so TRACK_CHANGED is ignored; a missing message leaves the
          // title as it is.
          String errorMessage = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setStatusText(errorMessage);
          }
        }
      }
    }
  }
  
  /**
   * Background pass over the playlist that reconciles cache records with files on disk and with
   * what the service is playing, returning whether any record changed; onPostExecute then redraws
   * the rows. It reads the activity through its own activity field and checks isCancelled on every
   * loop iteration.
   */
  final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean>
  {
    Audio243689 activity;
    
    CacheSyncTask() {}
    
    protected final Boolean doInBackground(Void... params)
    {
      boolean cacheChanged;
      if ((activity.playlist != null) && (activity.cacheService != null))
      {
        boolean cachingAllowed = NetworkUtils.isExternalSyncAllowed();
        boolean autoDownloadAllowed = NetworkUtils.isAutoDownloadAllowed();
        if (activity.audioService != null)
        {
          boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem currentItem = null;
          if (playingThisPlaylist) {
            currentItem = activity.audioService.getCurrentItem();
          } else {
            // When the service is on another playlist, each row is compared with AudioItem.empty()
            // instead of the service's item.
            currentItem = AudioItem.empty();
          }
          int trackCount = activity.playlist.size();
          cacheChanged = false;
          for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrentItem = item.matches(currentItem);
              if (activity.cacheService.contains(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // A download marked complete whose file is gone (or caching is off) is reset.
                if ((cacheItem.downloaded) && (!((cachingAllowed) && (activity.isCachedFile(uri)))))
                {
                  activity.cacheService.setDownloaded(uri, false);
                  cacheChanged = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued items are downloaded only when auto download is allowed and the item is
                // cacheable and not live.
                if ((autoDownloadAllowed) && (cacheState == CacheItem.CacheState.QUEUED))
                {
                  if ((item.isCacheable()) && (!item.source.isLive())) {
                    activity.cacheService.download(item.uri, false, false);
                  }
                }
                else if ((cacheState == CacheItem.CacheState.PLAYING) || 
                  (cacheState == CacheItem.CacheState.STREAMING)) {
                  // A PLAYING or STREAMING record on a row that is not the service's current item
                  // is reset to STOPPED.
                  if ((!playingThisPlaylist) || (!isCurrentItem))
                  {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                    cacheChanged = true;
                  }
                }
              }
              // The current item's record follows the service: STREAMING or PLAYING while playing,
              // PAUSED while paused.
              if ((playingThisPlaylist) && (isCurrentItem)) {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                    cacheChanged = true;
                  }
                  else
                  {
                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                    cacheChanged = true;
                  }
                }
                else if (activity.audioService.isPaused())
                {
                  activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  cacheChanged = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a service, only the downloaded flag is checked.
          int trackCount = activity.playlist.size();
          cacheChanged = false;
          for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if ((activity.cacheService.contains(uri)) && 
                (activity.cacheService.getItem(uri).downloaded) && 
                (!((cachingAllowed) && (activity.isCachedFile(uri)))))
              {
                activity.cacheService.setDownloaded(uri, false);
                cacheChanged = true;
              }
            }
          }
        }
      }
      else
      {
        if (activity.playlist != null) {
          AudioCacheService localCacheService = activity.cacheService;
        }
        cacheChanged = false;
      }
      return new Boolean(cacheChanged);
    }
    
    protected final void onCancelled() {}
    
    protected final void onPostExecute(Boolean cacheChanged)
    {
      // Rows redraw only when the task was not cancelled and something changed.
      if ((!isCancelled()) && (cacheChanged.booleanValue()) && (activity.recyclerView != null))
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
