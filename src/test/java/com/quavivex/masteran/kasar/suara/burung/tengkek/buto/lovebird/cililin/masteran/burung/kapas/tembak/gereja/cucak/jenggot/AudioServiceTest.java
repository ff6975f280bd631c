/*
 * Drives AudioService through its start-command actions on the Robolectric main looper and checks
 * playback state, the data source each player gets, repeat and shuffle order, seeking, and the
 * broadcasts the screens receive. setUp gives every media file a 1000 ms duration, records the
 * shadow of each new MediaPlayer, builds the Audio203836 playlist from resource arrays, binds a
 * real AudioCacheService and registers a receiver that collects every broadcast. Each test sends
 * actions through send, which runs onStartCommand and drains the looper, and moves playback time
 * forward with idle.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PKG = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot";

    /**
     * Every intent the receiver gets, in delivery order; the tests read it by index, so the order
     * of broadcasts matters.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Shadow of the most recently created MediaPlayer, set by the create listener; it shows which
     * data source the service chose.
     */
    private ShadowMediaPlayer lastPlayer;
    private Playlist playlist;
    private AudioCacheService cache;
    private AudioService service;

    /** Audio203836's tracks: two assets, a remote file and a live stream, each 1 s long. */
    @Before
    public void setUp() {
        // Every data source reports a 1000 ms duration and no preparation delay, so a player is
        // prepared as soon as the looper runs, and a track completes once the clock passes 1000 ms
        // after its start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio203836/playlist_679366_672437_203836";
        playlist = builder.fromResources(app, R.array.Audio203836_track_files, R.array.Audio203836_track_titles,
                R.array.Audio203836_track_descriptions, R.array.Audio203836_track_types).build();
        // AudioService binds the cache service to find downloaded tracks.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Makes bindService for this intent connect to the cache created above, so the downloaded
        // flags and paths set in a test are the ones the service sees.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);

        // The filter the screens' AudioServiceReceivers register.
        IntentFilter filter = new IntentFilter(PKG + ".broadcast.STATE_CHANGED");
        filter.addAction(PKG + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PKG + ".broadcast.POSITION_CHANGED");
        filter.addAction(PKG + ".broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void send(String action, int trackIndex) {
        // Flags 0 and start id 1 on every call; idle(0) then runs what the action queued on the
        // main looper, such as preparing and broadcast delivery, without moving the clock.
        service.onStartCommand(new Intent(action).putExtra(PKG + ".extra.TRACK_INDEX", trackIndex), 0, 1);
        idle(0);
    }

    private void idle(int millis) {
        // Advances the paused main looper's clock, running every task due in that time;
        // ShadowMediaPlayer ties play position and completion to this clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsAssetsFromTheFolderAndRemoteTracksFromTheCacheOrTheirUrl() throws IOException {
        // Track 0 is an asset: it plays from the playlist folder, is not streaming and takes its
        // 1000 ms duration from the provider.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals("Tone A", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

        // Track 2 is remote and not cached, so the player gets its URL and the service reports
        // streaming.
        send(service.getPlayAction(), 2);
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8765/track.wav"), lastPlayer.getDataSource());
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());

        // Once the cache marks the URI as downloaded with a path to an existing file, replaying
        // track 2 must use that file and no longer count as a stream.
        File copy = File.createTempFile("track", ".wav");
        copy.deleteOnExit();
        cache.setPath(playlist.getUri(2), copy.getPath());
        cache.setDownloaded(playlist.getUri(2), true);
        send(service.getStopAction(), 0);
        send(service.getPlayAction(), 2);
        assertEquals(DataSource.toDataSource(copy.getPath()), lastPlayer.getDataSource());
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void pausedTrackResumesWhereItStopped() {
        send(service.getPlayAction(), 0);
        idle(300);
        send(service.getPauseAction(), 0);
        assertTrue(service.isPaused());
        int position = service.getPosition();
        assertTrue(position >= 300);

        // send adds no time, so time passing while paused must leave the resumed position exactly
        // equal to the paused one.
        idle(200);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(position, service.getPosition());
    }

    @Test
    public void nextAndPreviousAndCompletionFollowRepeatAndShuffleModes() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), 0);
        assertEquals("Tone B", service.getNowPlayingText());
        send(service.getPreviousAction(), 0);
        assertEquals("Tone A", service.getNowPlayingText());

        // Repeat off: the last track ends the playlist.
        send(service.getPlayAction(), 3);
        // Track 3 is the last of four; 1100 ms passes its 1000 ms end, and with repeat off the
        // service stops.
        idle(1100);
        assertTrue(service.isStopped());

        // Repeat all: it wraps to the first track.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 3);
        idle(1100);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Repeat one: the track plays again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Track 0 started about 1000 ms into the previous 1100 ms idle, so it is about 100 ms in;
        // 1000 more ms pass its end, and ONE_TRACK replays index 0 instead of advancing.
        idle(1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // Shuffle: next is the shuffled order's next track.
        playlist.shuffleMode = Playlist.PlaylistMode.SHUFFLE;
        // shuffle keeps the current track at index 0 of the new order, so the next track is
        // whatever it placed at index 1.
        playlist.shuffle();
        AudioItem expected = playlist.getItem(1);
        send(service.getNextAction(), 0);
        assertSame(expected, service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekMovesThePlayingTrackOrSetsWhereTheNextOneStarts() {
        // Seeking with nothing playing sets where the next play starts, so track 0 begins at 400.
        service.seekTo(400);
        send(service.getPlayAction(), 0);
        assertEquals(400, service.getPosition());

        service.seekTo(700);
        // idle(0) delivers the queued broadcast; the last one must be POSITION_CHANGED carrying
        // the new position.
        idle(0);
        assertEquals(700, service.getPosition());
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PKG + ".broadcast.POSITION_CHANGED", last.getAction());
        assertEquals(700, last.getIntExtra(PKG + ".extra.SEEK_POSITION", -1));
    }

    @Test
    public void stateTitleAndErrorBroadcastsReachTheScreensReceiver() {
        send(service.getPlayAction(), 0);
        // Starting a track broadcasts the Preparing state, the now-playing text and the Playing
        // state, in that order, as indices 0 to 2.
        assertEquals(PKG + ".broadcast.STATE_CHANGED", broadcasts.get(0).getAction());
        assertEquals("Preparing", broadcasts.get(0).getStringExtra(PKG + ".extra.STATE"));
        assertEquals("Tone A", broadcasts.get(1).getStringExtra(PKG + ".extra.NOW_PLAYING_TEXT"));
        assertEquals("Playing", broadcasts.get(2).getStringExtra(PKG + ".extra.STATE"));

        // An asset missing from the folder stops the player with an error.
        playlist.folder = "missing";
        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        Intent error = null;
        // If several ERROR broadcasts were sent, the last one is checked.
        for (Intent intent : broadcasts) {
            if ((PKG + ".broadcast.ERROR").equals(intent.getAction())) {
                error = intent;
            }
        }
        assertEquals("Unable to play Tone B", error.getStringExtra(PKG + ".extra.ERROR_MESSAGE"));
    }
}
