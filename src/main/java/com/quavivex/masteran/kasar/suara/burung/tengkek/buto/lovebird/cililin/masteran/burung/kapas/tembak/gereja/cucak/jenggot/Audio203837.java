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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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

import com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioService.PlaybackState;
import com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.CacheItem.CacheState;
import com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Playlist.AdvanceReason;
import com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Playlist.ExpandMode;
import com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Playlist.PlaylistBuilder;
import com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Playlist.PlaylistMode;
import com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * The activity is its own click listener for the control buttons and also the adapter's
 * track-click and context-menu listener. That is why refreshAdapter passes this activity to the
 * PlaylistAdapter constructor three times. Any new control button must be wired in onCreate and
 * handled in onClick.
 */
public class Audio203837 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Holds the item whose track info is being fetched. The track-info menu choice sets it, and
     * onPrepareDialog reads it when the please-wait dialog opens. showTrackInfo, cancelling the
     * wait dialog and onDestroy clear it. It is also saved under GettingTrackInfo, so a recreated
     * activity can resume the request.
     */
    AudioItem pendingItem;
    /**
     * -1 means no label set has been picked yet. onCreate fills it once from
     * ListeningLabels.pickLabelId. Both share paths pass it to ListeningLabels.getLabel when they
     * have no track text to offer.
     */
    int labelSet = -1;

    @Override
    @NonNull
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Lower-cases the fixed word and appends the suffix, giving "audio_event" for every call.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Ids passed to showDialog, onCreateDialog and onPrepareDialog. DIALOG_PLEASE_WAIT is removed
     * with removeDialog after each fetch, so a fresh progress dialog is built next time.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_PLEASE_WAIT = 3;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * Text for the track-info dialog. showTrackInfo fills these fields and onPrepareDialog copies
     * them into the views. They are saved to and restored from the instance bundle, so the dialog
     * can be rebuilt with the same content after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    TrackInfo trackInfoTags;
    /**
     * Holds the URL of the last stream whose info fetch reported status -1 or -3. isNewTrackInfo
     * compares against it, so that stream is not fetched again. Because the field is volatile, a
     * write from the Fetcher listener is visible to any thread that reads it.
     */
    volatile String lastBadHtml;
    private Playlist playlist;
    /**
     * Carries a ringtone request across the explanation dialog, the system permission prompt and
     * the write-settings screen. Values 1, 2 and 3 mean ringtone, notification and alarm, and -1
     * means nothing is pending. pendingItemIndex is the playlist index that belongs to the
     * request.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    /**
     * SharedPreferences file and keys for the persisted shuffle and repeat modes. getShuffleMode
     * and getRepeatMode read them; setShuffleMode and setRepeatMode write them.
     */
    private static final String AUDIO_PLAYER_PREFERENCES_NAME = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioActivity";
    private static final String PLAYLIST_MODE_SETTING_NAME = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_SETTING_NAME = "REPEAT_MODE";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    /**
     * Tint for active controls; applyThemeColors overwrites it. secondaryColor is the tint for
     * inactive shuffle and repeat indicators and is derived from this value there.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private AudioService audioService;
    /**
     * serviceBinding stops onStart and playTrack from starting a second bind while one is in
     * flight. serviceBound turns true only in onServiceConnected. onStop clears both flags only
     * when the service was actually bound.
     */
    private boolean serviceBound = false, serviceBinding = false;
    @Nullable
    private AudioCacheService cacheService;
    /**
     * True between cacheConnection's connect and disconnect callbacks, or until onStop unbinds.
     * onStart uses it to avoid binding twice.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    @Nullable
    private AudioCacheStore cacheLoader;
    @Nullable
    private CacheSyncTask cacheSyncTask;

    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK and cancel handlers
     * clear it. It is saved across recreation, and onPrepareDialog fills the dialog views only
     * while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retaining;
    /**
     * Loader for the track-info request in progress. Cancelling the wait dialog cancels it with
     * interruption, and so does onDestroy. showTrackInfo clears the field once a result arrives.
     */
    TrackInfoLoader trackInfoTask;
    private MenuItem refreshItem;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * File name handed to cacheService.requestCache once the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio203837_cache.dat";
    /**
     * Maximum age for loading a saved playlist: 24 × 60 × 60 × 1000 = 86,400,000 ms. onCreate
     * passes 0 instead while track info is open or pending.
     */
    private static final long PLAYLIST_LIFETIME = 24 * 60 * 60 * 1000; // 1 day

    /**
     * True only when the activity starts without saved state. Whichever of refreshAdapter or
     * onServiceConnected first sees both the playlist and the service may start track 0, and that
     * call then clears the flag, so auto-start happens at most once per fresh start.
     */
    private boolean initialLoad;
    /**
     * Records a spinner request made before the options menu built refreshItem.
     * onCreateOptionsMenu replays the request, and stopRefreshSpinner drops it.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only when it
     * is set. It is saved across recreation together with playlistExpandable.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Last text put into the title view. The Stopped and text-changed handlers compare it with the
     * no-track string to decide whether to blank the title. It is saved, so a recreated activity
     * shows the same title.
     */
    private String statusText;

    /**
     * Feature switches. Each one gates both the context-menu entry and the handler for that entry;
     * showShareOption controls the toolbar share item.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareContextOption = true;
    private boolean showShareOption = true;

    /**
     * Phase of the blinking current-time label. blinkController's runnable flips it on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Scroll offset of the info dialog. onSaveInstanceState captures it, and onPrepareDialog
     * restores it after layout. showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Created on the thread that constructs the activity, so the runnables posted from
     * showTrackInfo and onPrepareDialog run on that thread.
     */
    private final Handler handler = new Handler();
    private int toolbarColor;
    /**
     * Display rotation recorded in onCreate; it stays -1 if no display was available.
     */
    private int rotation = -1;
    private static boolean firstRun = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Builds share text for one item. The title is followed by any album, artist and year in
     * parentheses. With no title, the URI is used instead. A null item gives an empty argument.
     */
    private String listeningToText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Album, artist and year appear in that order, comma separated, and missing ones
                // are skipped. Example: title "Song", album "A", no artist, year "1999" gives
                // "Song (A, 1999)". With none of the three, the title stands alone.
                if (hasAlbum || hasArtist || hasYear) {
                    text = trackName + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = trackName;
                }
                // When the item allows sharing its URI, the URI is appended after a single space.
                // For example, "Song (A)" becomes "Song (A) " followed by the URI.
                if (item.shouldShareUri()) {
                    if (!text.isEmpty()) text += " ";
                    text += item.uri;
                }
            } else {
                // Without a title, the URI itself becomes the text. If there is no URI either, the
                // text is empty.
                String source = item.uri;
                if (source != null && source.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        }
        // The built text fills the listening_to format string. A null item still yields that
        // string, only with an empty argument.
        return getString(R.string.listening_to, text);
    }

    @Override
    @NonNull
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio203837_activity_title);
    }

    @Override
    @NonNull
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Stores the request first, so a later dialog answer, permission callback or cancel can find
     * or clear it. Without storage permission, it either explains and then asks, or asks directly,
     * using the type 1–3 as the request code that onRequestPermissionsResult switches on. With
     * permission, it maps 1, 2 and 3 to ringtone, notification and alarm and calls setRingtone
     * right away.
     */
    private void requestStoragePermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from pendingRingtoneType, the value
                                    // stored on entry, because the anonymous listener cannot see
                                    // the ringtoneType parameter as it changes.
                                    ActivityCompat.requestPermissions(Audio203837.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                    break;
                                // The Cancel button gets this same listener through
                                // showConfirmDialog, so any answer other than OK drops the pending
                                // request.
                                default:
                                    pendingRingtoneType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                // A type outside 1–3 sets nothing, but the pending request is still cleared below.
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Asks Audio203837_PlaylistManager to load the saved playlist JSON if it is no older than
     * maxAge milliseconds. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or
     * as PLAYLIST_NOT_LOADED, which in turn triggers expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager.action.LOAD",
                null, this, Audio203837_PlaylistManager.class);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME",
                "Audio203837_playlist.json");
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Every track-info path ends here. It clears the task and pending item at once, so the
     * listeners' pendingItem check stops a second callback from showing the dialog again. It takes
     * over any tags a tag task left in trackInfoTags. Then, on the handler's thread, it closes the
     * wait dialog, fills the trackInfo fields and shows the info dialog.
     */
    private void showTrackInfo(@NonNull final AudioItem item, @Nullable final TrackResult info) {
        trackInfoTask = null;
        pendingItem = null;
        final TrackInfo tags = trackInfoTags;
        trackInfoTags = null;
        final Handler uiHandler = handler;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    // remove the please wait dialog
                    removeDialog(DIALOG_PLEASE_WAIT);
                    // A null result and the shared empty result both mean no stream figures. This
                    // is how the repeat-request path and the tag paths skip the listener section.
                    boolean gotInfo = (info != null && info != TrackResult.empty());
                    if (gotInfo) {
                        String crlf = System.getProperty("line.separator");
                        // With a song title from the stream, the item title and the song title are
                        // separated by a blank line: "Station", two line separators, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline (any nonzero status counts as
                        // online), current and unique listeners, peak listeners, maximum listeners
                        // and bitrate. Each line comes from its own format string, joined by the
                        // platform line separator.
                        trackInfoShoutcast = ""
                                + (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                                + crlf
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + crlf
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + crlf
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + crlf
                                + getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year come from the tags a tag task read; without them they
                    // are cleared, so their sections stay hidden.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Background pass over every playlist item that brings each cache entry's downloaded flag and
     * status in line with the disk and with playback. It returns whether anything changed, so
     * onPostExecute refreshes the list once. It reads activity fields directly, so activity must
     * be assigned before execute, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio203837 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean dirty = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both policies come from NetworkUtils. With syncMissing off, every downloaded
                // entry is marked not downloaded. With queueDownloads off, queued entries stay
                // queued.
                boolean syncMissing = NetworkUtils.isExternalSyncAllowed();
                boolean queueDownloads = NetworkUtils.isAutoDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service holds a different list, playingItem is the empty item. In
                    // that case the isCurrentPlaylist tests below also keep isCurrentItem from
                    // having any effect.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    // isCancelled is checked before every item, so cancel(true) from onStop ends
                    // the loop early and dirty keeps whatever it has collected so far.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null) {
                            String source = entry.uri;
                            boolean isCurrentItem = entry.matches(playingItem);
                            if (activity.cacheService.contains(source)) {
                                CacheItem ci = activity.cacheService.getItem(source);
                                if (ci.downloaded) {
                                    // item is downloaded
                                    if (!syncMissing || (activity.cacheService == null ||
                                            source == null || source.length() <= 0 ||
                                            !(new File(activity.cacheService.getPath(source))).exists())) {
                                        activity.cacheService.setDownloaded(source, false);
                                        dirty = true;
                                    }
                                }
                                CacheState state = ci.state;
                                // Queued entries start downloading only when auto-download is
                                // allowed and the item is cacheable and not a live stream. The two
                                // false flags match the plain download used by context-menu group
                                // 12.
                                if (queueDownloads && state == CacheState.QUEUED) {
                                    if (entry.isCacheable() && !entry.source.isLive()) {
                                        activity.cacheService.download(entry.uri, false, false);
                                    }
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    // An entry still marked PLAYING or STREAMING that is no longer
                                    // the service's current item of this list is reset to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(source, CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The current item's status is then set from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped service leaves
                            // the status as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(source, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(source, CacheState.PLAYING);
                                    }
                                    dirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(source, CacheState.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else { // audioService == null
                    // Without a bound audio service, only the downloaded flags are checked.
                    // Playback statuses are left untouched.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem entry = activity.playlist.getItem(i);
                        if (entry != null) {
                            String source = entry.uri;
                            if (activity.cacheService.contains(source)) {
                                CacheItem ci = activity.cacheService.getItem(source);
                                if (ci.downloaded) {
                                    // item is downloaded
                                    if (!syncMissing || (activity.cacheService == null ||
                                            source == null || source.length() <= 0 ||
                                            !(new File(activity.cacheService.getPath(source))).exists())) {
                                        activity.cacheService.setDownloaded(source, false);
                                        dirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected final void onPostExecute(Boolean dirty) {
            // Redraws the whole adapter only when something changed, the task was not cancelled,
            // and the list view still exists.
            if (!isCancelled() && dirty && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // nothing to do
        }

    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service holds this
     * screen's playlist. Playback of another list therefore never moves this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.STATE");
                    intent.getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown name, so the STATE extra must carry
                    // one of PlaybackState's constant names.
                    PlaybackState state = PlaybackState.valueOf(stateText);
                    switch (state) {
                        // Stopped resets the bar and time to zero, shows the play button, and
                        // stops blinking with the time left visible. It blanks the title unless
                        // the title already shows the no-track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayButtons(false);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing shows the service's now-playing text and the pause button. It
                        // also resets progress, because the new track's position is not known yet.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;
                        case Playing:
                            // updateSeekBar re-reads duration and position and starts the
                            // one-second progress updater for the new playback.
                            updateSeekBar();
                            updatePlayButtons(true);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the time label blinking. Any later Stopped,
                        // Preparing or Playing state stops the blinking and makes the label
                        // visible again.
                        case Paused:
                            updatePlayButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the rows so they re-bind against the new playback
                    // state. recyclerView must already exist, which onCreate ensures.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same units as the bar's maximum, which
                        // updateSeekBar sets from getDuration. A missing extra resets both the bar
                        // and the label to 0.
                        int position = intent.getIntExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string. A non-empty text is blanked while
                    // the service is stopped, unless the title is null or already shows no-track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                    setTrackTitle(text);
                } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves the title
                    // unchanged.
                    String message = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Handles the outcomes of the LOAD, EXPAND and SAVE requests sent to
     * Audio203837_PlaylistManager. The manager hands over the playlist through its static
     * getCurrentPlaylist, not through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before playlist is replaced. The service counts as using this
                // screen's list when it has no list or holds the same one, and only then is it
                // given the new object below.
                boolean wasCurrentPlaylist =
                    audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                // The modes come from preferences and override whatever modes the loaded playlist
                // stored.
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio203837_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // A freshly loaded playlist is written straight back through the manager with
                    // the modes just applied.
                    savePlaylist();
                    if (wasCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        PlaybackState state = audioService.getState();
                        if (state == PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from the resource arrays
                // by expansion.
                expandPlaylist();
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the load case, but without a save, because expandPlaylist
                // already asked the manager to save after expanding.
                boolean wasCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode();
                PlaylistMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio203837_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (wasCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshSpinner();
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a name outside PlaylistStatus. Only ERROR_EXPANDING stops
                    // the spinner; other errors leave the UI as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // keeps the service's current track when the loaded playlist replaces its playlist
        private void applyLoadedPlaylist(Playlist loadedPlaylist) {
            // Returns early, leaving the service alone, when the service holds some other list.
            // When it holds an older copy of this list, the current index carries over. The old
            // index is kept if it still names the service's current item. Otherwise the loaded
            // list is searched by item, then by URI. An index that is not valid in the loaded list
            // is ignored.
            if (audioService != null && loadedPlaylist != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null) {
                    Playlist.reset();
                    // playlist already refers to loadedPlaylist here, so this compares the
                    // service's list with the new object. A match skips the index search entirely.
                    boolean isSameObject = oldPlaylist.matches(playlist);
                    if (!isSameObject) {
                        if (oldPlaylist.isSameAs(loadedPlaylist)) {
                            int index = oldPlaylist.getCurrentIndex();
                            boolean sameItem = index != -1 && AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem());
                            if (!sameItem) {
                                AudioItem currentItem = audioService.getCurrentItem();
                                if (currentItem != null) {
                                    index = loadedPlaylist.indexOf(currentItem);
                                    if (index == -1) {
                                        index = loadedPlaylist.indexOf(currentItem.uri);
                                    }
                                } else {
                                    index = -1;
                                }
                            }
                            if (loadedPlaylist.isValidIndex(index)) {
                                loadedPlaylist.setCurrentIndex(index);
                            }
                        } else {
                            return;
                        }
                    }
                    // The service's playback state is copied onto the new list, where
                    // saveListPosition later stores it.
                    loadedPlaylist.playerState = audioService.getState();
                }
                audioService.setPlaylist(loadedPlaylist);
                audioService.startPosition = 0;
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Tints the shuffle indicator with primaryColor while shuffling and with secondaryColor
     * otherwise. The SHUFFLE case keeps whatever drawable the button already shows.
     */
    private void updateShuffleButton(PlaylistMode playlistMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to whatever list the service holds, persists the
     * mode, and shows the message if one is given. When shuffle is turned on, the service's list
     * is reshuffled only if hasSameOrder says its order differs from the list just shuffled here.
     */
    private void setShuffleMode(PlaylistMode playlistMode, String message) {
        // update playlist if it is valid
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        boolean playlistsMatch = servicePlaylist != null;
        if (playlistsMatch) {
            servicePlaylist.shuffleMode = playlistMode;
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlistsMatch = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (!playlistsMatch) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(playlistMode);
        SharedPreferences settings = getSharedPreferences(AUDIO_PLAYER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_SETTING_NAME, playlistMode.name());
                // commit writes the preference synchronously before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. OFF and any other mode use the plain icon with the
     * inactive tint. In ALL_TRACKS, the SRC_IN filter on the next line replaces the one set just
     * before it.
     */
    private void updateRepeatButton(RepeatMode repeatMode) {
        ImageView button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (repeatMode) {
                case OFF:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service and to this list, updates the indicator, persists the mode
     * and shows the message if one is given. Unlike shuffle, nothing needs reordering.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);
        SharedPreferences settings = getSharedPreferences(AUDIO_PLAYER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_SETTING_NAME, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener serves both OK and Cancel, so it must branch on the button id. Back-press
     * or tapping outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when playing is true and the
     * service holds this screen's list, so playback of another list still shows play here. Both
     * views are looked up lazily and cached until onStop clears its stored views.
     */
    private void updatePlayButtons(final boolean playing) {
        final boolean enablePause = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Returns false for a null URL or for the URL that onStatus last marked as bad.
     * onPrepareDialog uses this to decide whether to fetch the stream info again.
     */
    private boolean isNewTrackInfo(String sourceUrl) {
        return sourceUrl != null && !sourceUrl.equals(lastBadHtml);
    }

    /**
     * Opens the system write-settings screen for this package with request code 50.
     * onActivityResult then continues with requestStoragePermission if access was granted, or
     * drops the pending request if not.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        default:
                            pendingRingtoneType = -1;
                            pendingItemIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
            });
    }

    /**
     * Empty or null messages are ignored. One Toast instance is created on first use and then
     * reused, updated with setText before each show.
     */
    private void showToast(@Nullable String message) {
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
     * A value of -1 for either colour means none was found. The control bar keeps its background,
     * and applyThemeColors falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int themeColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout controlLayout = findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * primaryColor is the given colour, or for -1 the toolbar theme's foreground colour (unchanged
     * if the theme attribute is 0). secondaryColor is then the theme's inactive variant of
     * primaryColor. Play, pause, previous, next and the labels get primaryColor. The shuffle and
     * repeat indicators get secondaryColor until updateShuffleButton or updateRepeatButton tints
     * them again.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveTheme(this, theme));
            }
        } else {
            primaryColor = themeColor;
        }
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveTheme(this, theme), primaryColor);
        }
        // set colors used for track title, etc.
        ImageView button;
        button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * On connect, this adopts the service's playlist object if it holds the same list, so both
     * sides share one instance and its index. If the service holds no list or an empty one, it
     * receives this screen's list. A non-empty different list is left alone. After a fresh start,
     * the first connection plays track 0 if the service is stopped, or paused on a different list.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service object, and it is used directly rather
            // than through an interface.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Same auto-start rule as refreshAdapter. Whichever of the two runs with both the
                // playlist and the service present clears initialLoad.
                if (initialLoad) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist))) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * Once bound, asks the cache service to load this screen's cache file. A disconnect drops
     * cacheLoader along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.requestCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }

    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void setTotalTimeText(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible. The state handlers
     * stop it and restore visibility; the Paused state and a paused service found on connect start
     * it.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

        @Override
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
     * Reposts itself every 1000 ms on the seek bar while the service is playing. It stops
     * rescheduling once playback stops or onStop clears seekBar. A position of -1 is passed to the
     * bar as is, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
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
     * Moves this list's index first. Then, if the adapter has an item at that index and the
     * service is known, it hands the whole playlist to the service and sends a play intent
     * carrying the index. Clearing titleView makes the next updateSeekBar take the title from the
     * service. If not yet bound, the same intent is reused to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
     * anything else. setRingtone's callers in this class pass only those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid item, a source that is not
     * live, and a phone (the phone check applies only to the ringtone type). The first failed
     * check shows a long toast. On success, SetRingtoneService receives the item, the playlist
     * folder and the type. An index of -1 fails the valid-item check.
     */
    private void setRingtone(int index, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.source.isLive()) {
                        if (isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules it out.
     */
    private boolean isPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Records the text in statusText even when the view cannot be found, so it is still saved and
     * compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds a playlist from the fixed path and the current modes, without calling fromResources,
     * and publishes it as the manager's current playlist. It then asks the manager to fill that
     * playlist from the four resource arrays and save it. The result arrives as PLAYLIST_EXPANDED,
     * or as ERROR with ERROR_EXPANDING; both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent =
            new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio203837_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        builder.path = "Audio203837/playlist_679366_672437_203837";
        builder.expandMode = ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Audio203837_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILES_RES_ID", R.array.Audio203837_track_files);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio203837_track_titles);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio203837_track_descriptions);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio203837_track_types);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME", "Audio203837_playlist.json");
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then scrolls
     * to the listIndex stored by saveListPosition, or to 0. After a fresh start with the service
     * known, it plays track 0 when the service is stopped, or paused on another list.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio203837));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }
            if (initialLoad && playlist != null && audioService != null) {
                boolean servicePlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !servicePlaying)) {
                    playTrack(0);
                }
                initialLoad = false;
            }
        }
    }

    /**
     * Preferences win: the stored name is used, or OFF when none is stored. valueOf throws on an
     * unknown name rather than returning null, so the fallbacks below run only when
     * getSharedPreferences gives null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(AUDIO_PLAYER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(settings.getString(REPEAT_MODE_SETTING_NAME, RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same rule as getRepeatMode, with SEQUENTIAL as the stored default and the final fallback.
     */
    private PlaylistMode getShuffleMode() {
        PlaylistMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(AUDIO_PLAYER_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = PlaylistMode.valueOf(settings.getString(PLAYLIST_MODE_SETTING_NAME, PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible. When there is a
     * playlist, it also stores that playlist's player state and current index in this activity's
     * private preferences. refreshAdapter reads listIndex back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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
     * True whenever the service holds the same list as this screen, whatever its playback state.
     * Most UI updates from the service are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no separate write-settings grant, so the answer is true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Before the menu exists refreshItem is null, so the request is only remembered and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the bar up afresh on each call and enables it only while the service holds this list.
     * With a loaded track, max is the duration, progress and labels come from the service (-1
     * shows 0:00), and the progress updater starts if playing. The listener is reinstalled every
     * time; it seeks only for user drags and only while the lists still match.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView, as after playTrack or onStop, means the title must be
                    // refreshed from the service.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist reaches the manager through its static current playlist, which is set before
     * the intent goes out. The intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent =
            new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager.action.SAVE",
                null, this, Audio203837_PlaylistManager.class);
        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.PlaylistManager.extra.FILENAME", "Audio203837_playlist.json");
        Audio203837_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Request codes 1–3 are the ringtone types used by requestStoragePermission. An empty result
     * array, from a cancelled prompt, does nothing. The pending request is cleared afterwards in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the write settings screen
        if (requestCode == 50) {
            // Access granted: continue to the storage-permission step with the saved request, but
            // only if both pending values are still set.
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ContextMenuListener for PlaylistAdapter
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int itemIndex) {
        // Group ids encode the action for onContextItemSelected (6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share), and item ids carry the track index. An invalid index
        // produces no entries. The ringtone entry is offered only on phones.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption) {
                if (isPhone()) {
                    contextMenu.add(1, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationOption) {
                contextMenu.add(2, itemIndex, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                contextMenu.add(3, itemIndex, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (showShareContextOption) {
                contextMenu.add(4, itemIndex, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes from the adapter are ignored.
        if (index >= 0) {
            playTrack(index);
            eventName();
            getActivityTitleForAnalytics();
        }

    }

    /**
     * The menu item id is the track index and the group id selects the action. Every known group
     * reports handled even when its checks fail; unknown groups fall through to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        boolean handled = false;
        if (index != -1) {
            switch (item.getGroupId()) {
                case 6:
                    // Track info only remembers the item and shows the wait dialog.
                    // onPrepareDialog then starts the fetch for pendingItem.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLive();
                            pendingItem = audioItem;
                            showDialog(DIALOG_PLEASE_WAIT);
                        }
                    }
                    handled = true;
                    break;

                case 1:
                    // When write-settings access is missing, that step comes first.
                    // onActivityResult then resumes at the storage permission step with the same
                    // type and index.
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }

                    handled = true;
                    break;

                case 4:
                    // Shares listeningToText for the chosen item as plain text, falling back to
                    // the picked label when the text is empty.
                    if (showShareContextOption) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = listeningToText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ListeningLabels.getLabel(this, labelSet));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    handled = true;
                    break;

                case 16:
                    // Pause is sent only when the chosen row is the current item of the list the
                    // service holds; otherwise nothing happens.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case 17:
                    // Stop follows the same rule as pause: only for the current item of the
                    // service's list.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;

                case 18:
                    // Rewind. For the service's current item it seeks to 0 and clears the cached
                    // progress. For any other item only the cached progress is cleared, and only
                    // when the cache service is bound. The list is redrawn if either happened.
                    if (audioService != null && playlist != null) {
                        boolean dirty = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            dirty = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                dirty = true;
                            }
                        }
                        if (dirty) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                case 14:
                    // Groups 14 and 15 both start playback of the chosen index, exactly like a
                    // track click.
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 15:
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;


                case 11:
                    // Downloads a cacheable, non-live item with the last flag true. When the cache
                    // service is not bound, a DOWNLOAD intent with AUTOPLAY true is sent instead.
                    // Group 12 is the same with false.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.source.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true);
                                    } else {
                                        Intent intent =
                                                new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                    eventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isCacheable()) {
                                if (!audioItem.source.isLive()) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, false);
                                    } else {
                                        Intent intent =
                                                new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    handled = true;
                    break;

                case 13:
                    // Cancelling needs the bound cache service; otherwise the choice is ignored.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;


                case 19:
                {
                    // Deletes through the bound service, or through a DELETE intent when it is not
                    // bound. Unlike download, there is no cacheable or live check.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteDownload(audioItem.uri);
                            } else {
                                Intent intent =
                                        new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.AudioCache.action.DELETE",
                                                null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }

                default:
            }
        }
        return handled || super.onContextItemSelected(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The share text comes from the service's now-playing text (unless it is the no-track
            // string) plus the item URI when allowed. Without a loaded track it uses the list's
            // current item. If the text is still empty, the picked label is used.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        final String noTrack = getString(R.string.no_track);
                        if (!title.equals(noTrack)) {
                            text = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (text.length() > 0) {
                            text += ' ';
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = listeningToText(currentItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ListeningLabels.getLabel(this, labelSet));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries count as handled only when a playlist exists; otherwise the
                // superclass also sees them.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Managed dialogs are built once per id and reused, and onPrepareDialog refills them on every
     * showDialog. The wait dialog's cancel handler stops the running fetch and removes the dialog,
     * so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                    .setTitle(null)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case DIALOG_PLEASE_WAIT:
            {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PLEASE_WAIT);
                        }
                    }
                });
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Preparing the wait dialog is what starts the fetch for pendingItem. Live streams use Fetcher
     * unless isNewTrackInfo rejects the URL. Assets have their tags read from the asset file
     * descriptor. Other sources use StreamTrackInfoTask. Every path ends in showTrackInfo; with no
     * pending item, the dialog is simply removed.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_PLEASE_WAIT:
            {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // is a web stream
                        // if the same item isn't being downloaded now
                        if (isNewTrackInfo(item.uri)) {
                            pendingItem = item;
                            final Fetcher.Listener infoListener = new Fetcher.Listener() {

                                @Override
                                public void onStreamInfo(TrackResult info) {
                                    AudioItem itemToShow = pendingItem;
                                    if (itemToShow != null) {
                                        showTrackInfo(itemToShow, info);
                                    }
                                }
                                // Status codes -1 and -3 record the URL in lastBadHtml. A later
                                // request for the same stream then skips the fetch and shows the
                                // title alone.
                                @Override public void onStatus(String url, int code) { if (code == -1 || code == -3) lastBadHtml = url; }

                            };
                            Fetcher task = new Fetcher(infoListener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            // don't download the same item again
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        // is a file or asset
                        pendingItem = item;
                        final TrackInfoListener assetInfoListener = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                AudioItem itemToShow = pendingItem;
                                if (itemToShow != null) {
                                    trackInfoTags = info;
                                    showTrackInfo(itemToShow, null);
                                }
                            }

                        };
                        if (item.isAsset()) {
                            final AssetTrackInfoTask task = new AssetTrackInfoTask(assetInfoListener);
                            trackInfoTask = task;
                            try {
                                // The asset path is the folder, a slash, then the URI when the
                                // playlist has a non-empty folder. For example, folder "audio" and
                                // URI "a.mp3" give "audio/a.mp3".
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }

                                    });
                                }
                            }
                        } else {
                            StreamTrackInfoTask task = new StreamTrackInfoTask(assetInfoListener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With nothing to fetch, the wait dialog is removed on a later handler turn
                    // instead of during its own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_PLEASE_WAIT);
                            }

                        });
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO:
            {
                // Each section (artist, album, year, stream status, description) shows its
                // heading, divider and text only when its string is non-empty. Otherwise all three
                // views are GONE.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView field = trackInfoView.findViewById(R.id.title_text);
                    if (field != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            field.setText(trackInfoTitle);
                        } else {
                            field.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = null, line = null;
                    TextView text = null;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // restore the saved scroll position once the layout is ready
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Inflates the control bar into its stub, wires the buttons to onClick, sets up the list and
     * restores the track-info and status state. It then picks the playlist source. An expandable
     * list is requested from the manager. A fixed list is built from resources immediately. While
     * the manager is already loading, only the flags and the spinner are restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio203837_activity_title);
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        // recyclerView is used without null checks in several handlers, so the layout must provide
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (labelSet == -1) {
            labelSet = ListeningLabels.pickLabelId(this);
        }
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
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
        }
        // Only a start without saved state may auto-play track 0; a recreated activity never does.
        initialLoad = (savedInstanceState == null);
        if (!Audio203837_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                Playlist.isExpandable(this, R.array.Audio203837_track_types,
                R.array.Audio203837_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = PLAYLIST_LIFETIME;
                // An open or pending info dialog asks for maxAge 0 instead of the one-day limit.
                if (showingTrackInfo || (pendingItem != null)) {
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // build the playlist directly from the resource arrays
                PlaylistBuilder builder = new PlaylistBuilder(this);
                builder.path = "Audio203837/playlist_679366_672437_203837";
                builder = builder.fromResources(this,
                    R.array.Audio203837_track_files, R.array.Audio203837_track_titles,
                    R.array.Audio203837_track_descriptions, R.array.Audio203837_track_types);
                builder.expandMode = ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On recreation the flags restored from the bundle are kept. Only a fresh start
            // recomputes them from the resource arrays.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio203837_track_types,
                    R.array.Audio203837_track_files);
            }
            if (Audio203837_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes the toolbar theme supply the colours until onToolbarSwatchReady provides a real
        // one.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes. Unknown repeat
     * modes check OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // find the nested menu item for shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            // get the submenu
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                PlaylistMode shuffleMode = getShuffleMode();
                menuItem = submenu.findItem(shuffleMode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        // find the nested menu item for repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            // get the submenu
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId;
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
                menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pins the share item when sharing is enabled and removes it otherwise. The refresh item is
     * kept only when needRefreshAction is set, and a spinner request made earlier is replayed once
     * refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareOption) {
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
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The scroll offset is read live only while the info dialog shows. Otherwise the key is left
     * out and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position each time the screen loses focus, so refreshAdapter can scroll back
     * to it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    /**
     * When returning to a stopped screen with an expandable list, the manager's stored status
     * decides what happens. EXPANDED re-expands the list, SAVED reloads it with the one-day limit,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio203837_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(PLAYLIST_LIFETIME);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read from PodcastPreferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // get connections to services
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the audio cache service; cacheConnection then requests this screen's cache
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and unregistered and nulled in onStop, so the
        // next onStart registers a new one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.STATE_CHANGED");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.POSITION_CHANGED");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.TRACK_CHANGED");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.Audio203837.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Refreshes the bar from the service if it is already connected; otherwise
        // onServiceConnected does it.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running. It then cancels the sync
     * task, unbinds both services and unregisters the receivers. Finally it forgets the cached
     * title view and seek bar, and collapses the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio203837_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // get rid of connections to services
        if (serviceBound) {
            unbindService(playlistConnection);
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
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // clear stored UI elements
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onDestroy() {
        // Cancels any track-info fetch and stops the blink timer, so neither touches the activity
        // after it is gone.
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

    /**
     * Play hands this list to the service and sends its current index (0 without a playlist).
     * Previous and next go to the service when it holds this list; otherwise they only move the
     * local index and redraw. Shuffle toggles between the two modes. Repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                // play current track
                if (audioService != null) {
                    // setPlaylist runs before the play intent, so the service plays this screen's
                    // list even if it held another one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // pause the service
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                // stop the service
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // previous track
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                // next track
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        // MANUAL tells the playlist the move came from the user and not from a
                        // finished track.
                        playlist.advance(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // toggle shuffle
                if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

}
