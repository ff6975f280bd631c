/*
 * Runs playback as a small state machine. onStartCommand turns action intents into play, pause,
 * stop, next and previous. prepareTrack builds a fresh MediaPlayer for the playlist's current
 * item. The player callbacks then move the state from Stopped through Preparing to Playing or
 * Paused. setState broadcasts every change and mirrors it into the playlist. The service binds to
 * AudioCacheService on create and unbinds on destroy; until the connection arrives, cacheService
 * is null and cached copies are not used.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it is given with one MediaPlayer: assets from the playlist
 * folder, remote files from AudioCacheService's copy once downloaded, else (like live streams)
 * through their URL. Screens bind to it for the state queries and drive it with intents whose
 * actions come from its getters. It broadcasts STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED (after a seek) and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PACKAGE_NAME =
            "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot";
    private static final String ACTION_PREFIX = PACKAGE_NAME + ".audio.action.";
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".extra.";
    private static final String BROADCAST_PREFIX = PACKAGE_NAME + ".broadcast.";

    /** Position (ms) that the next prepared track starts at; it is reset to 0 once used. */
    public int startPosition = 0;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private boolean streaming;
    // A track that finishes preparing starts playing only while this is set.
    private boolean autoPlay = true;
    private int playerType;
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Until this runs, cacheService stays null and prepareTrack skips the cache lookup.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder; clients reach this service through it to call the public
        // getters and setters.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent that is null or has no action is ignored.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // If the extra is absent, the previous player type is kept; it is echoed in every
            // STATE_CHANGED broadcast.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            if (action.equals(getPlayAction())) {
                // PLAY without TRACK_INDEX targets the current track. With no playlist, index 0 is
                // used and play() rejects it.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", index));
            }
            else if (action.equals(getPauseAction())) {
                pause();
            }
            else if (action.equals(getStopAction())) {
                stop();
            }
            else if (action.equals(getNextAction()) && playlist != null &&
                     playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                prepareTrack();
            }
            else if (action.equals(getPreviousAction()) && playlist != null && playlist.size() > 0) {
                playlist.previous();
                prepareTrack();
            }
            // START only creates the service and takes the player type.
        }
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released before unbinding, so no playback outlives the service.
        releasePlayer();
        unbindService(cacheConnection);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playing track goes on; the playlist mirrors the service's state from here on. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The playlist takes the current state at once; a playlist set while Paused reports
            // Paused.
            playlist.playerState = state;
        }
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // The uri is shown when the title is null or empty, and "" when there is no item.
        return currentItem.title != null && currentItem.title.length() > 0 ?
               currentItem.title : currentItem.uri;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the loaded track plays from its URL rather than from a local file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True once a track is prepared, until it is stopped. */
    public boolean hasTrack() {
        return prepared;
    }

    /** Playback position in ms, -1 with no track. */
    public int getPosition() {
        // prepared guards the call, because releasePlayer clears prepared whenever it drops the
        // player, so player is non-null here.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** Track length in ms, -1 with no track (or as the player gives it for a live stream). */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** Seeks the loaded track, or sets where the track being prepared starts. */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
        else {
            // For example, seekTo(30000) while Preparing makes onPrepared seek to 30 s and then
            // reset startPosition to 0.
            startPosition = position;
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.PlaylistMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Resumes the paused track at index, keeps a playing one, else loads and plays index. */
    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // All three checks must hold. For example, when paused on index 2, PLAY 2 resumes while
        // PLAY 3 loads a new track. The item check catches a playlist whose item at the current
        // index has changed.
        boolean loaded = state != PlaybackState.Stopped && playlist.isCurrentIndex(index) &&
                         AudioItem.areSame(playlist.getItem(index), currentItem);
        if (!loaded) {
            playlist.setCurrentIndex(index);
            prepareTrack();
        }
        else if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
        else {
            // Reached while Preparing or Playing. This undoes a PAUSE sent during preparation, so
            // onPrepared will start the track.
            autoPlay = true;
        }
    }

    private void pause() {
        // autoPlay is cleared even while Preparing, so a pause sent during preparation makes
        // onPrepared land in Paused.
        autoPlay = false;
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /** Loads the playlist's current item and plays it once prepared. */
    private void prepareTrack() {
        // Releasing first keeps only one player alive, and it also resets prepared and streaming
        // for the new track.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        // A freshly loaded track always plays, even if an earlier pause cleared autoPlay.
        autoPlay = true;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // The cached path is used only if the file still exists, which is checked below; otherwise
        // playback falls back to the URL.
        String cached = cacheService != null && cacheService.isCached(currentItem.uri) ?
                        cacheService.getPath(currentItem.uri) : null;
        try {
            if (currentItem.isAsset()) {
                // Asset paths are prefixed with the playlist folder when it is non-empty.
                String path = currentItem.uri;
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    // For example, folder "sounds" and uri "bird.mp3" give "sounds/bird.mp3".
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor can be closed as soon as setDataSource returns, because the
                // player no longer needs the caller's copy.
                fd.close();
            }
            else if (cached != null && new File(cached).isFile()) {
                player.setDataSource(cached);
            }
            else {
                player.setDataSource(currentItem.uri);
                streaming = true;
            }
            // The state and the now-playing text are broadcast before prepareAsync, so receivers
            // show the new track while it loads.
            setState(PlaybackState.Preparing);
            broadcastNowPlayingText();
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // A failure while setting the source takes the same path as a player error: an ERROR
            // broadcast, then stop.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Only a positive start position is applied; zero means start from the beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        if (autoPlay) {
            mp.start();
            setState(PlaybackState.Playing);
        }
        else {
            // The track is prepared but held. This happens after a PAUSE arrives during
            // preparation.
            setState(PlaybackState.Paused);
        }
    }

    /** The playlist's repeat and shuffle modes pick the next track; past the last one it stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // When advance returns false, playback stops and the player is released.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            prepareTrack();
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message is built before stop() and names the track that failed.
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                        getString(R.string.unable_to_play, getNowPlayingText()));
        sendBroadcast(intent);
        stop();
        // Returning true marks the error as handled, so the player does not call onCompletion
        // afterwards.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The position is read after the seek; it is -1 if the track was released in the meantime.
        intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
        sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state is sent by its enum name, which receivers can turn back with
        // PlaybackState.valueOf.
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        sendBroadcast(intent);
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(intent);
    }
}
