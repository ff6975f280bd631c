/*
 * Exercises the Audio203836_PlaylistManager jobs LOAD, EXPAND, SAVE and CANCEL by creating the
 * service with an intent and calling onHandleIntent directly, then reading the outcome from the
 * last broadcast, getStatus and the saved file. Manager replaces the four track resource arrays
 * with arrays the test sets, so EXPAND can point a track at a local HttpServer serving M3U text.
 * Two latches let a test hold that server mid-request and cancel an expansion while it runs. The
 * last two tests check Playlist's advance, previous and shuffle rules directly.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The PlaylistManager jobs, run as the host runs them: the service is created and handed an intent.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String PKG = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot";
    /**
     * Actions and extras are these prefixes plus a name, such as ACTION + "LOAD" or EXTRA +
     * "FILENAME".
     */
    static final String ACTION = PKG + ".Audio203836.PlaylistManager.action.";
    static final String EXTRA = PKG + ".PlaylistManager.extra.";
    static final String FILE = "Audio203836_playlist.json";

    /** The manager, reading the four track arrays (ids 1 to 4) from the test instead of the resources. */
    public static class Manager extends Audio203836_PlaylistManager {
        /**
         * Indexed by resource id minus 1: ids 1 to 4 are files, titles, descriptions and track
         * types. Static because Robolectric creates the service instance.
         */
        static String[][] arrays;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    // Any id asked for here must be 1 to 4, or the lookup throws.
                    return arrays[id - 1];
                }
            };
        }
    }

    Application app;
    HttpServer server;
    /**
     * volatile because the server's handler thread reads these while the test thread sets or
     * replaces them.
     */
    volatile String m3u = "";
    /**
     * requested counts down when a request arrives; release holds the handler until it reaches 0.
     * It starts at 0, so requests are answered at once unless a test swaps in a latch of 1.
     */
    volatile CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(0);

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = m3u.getBytes("UTF-8");
            // Only paths ending in .m3u get 200; anything else gets 404, still with the same body.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith(".m3u") ? 200 : 404, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        Manager.arrays = new String[][] {
                {"one.wav", url + "/list.m3u"}, {"One", "List"}, {"first", "listed"}, {"asset", "playlist"}};
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    Manager run(String action, Intent intent) {
        intent.setAction(ACTION + action);
        // onHandleIntent runs on the test thread, so the job has finished when run returns.
        Manager manager = Robolectric.buildService(Manager.class, intent).create().get();
        manager.onHandleIntent(intent);
        return manager;
    }

    Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    static Playlist playlist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio203836/playlist", "playlist");
        return expander.addTracks(new String[] {"a.wav", "b.wav", "c.wav"}, new String[] {"A", "B", "C"},
                                  new String[] {"", "", ""}, new String[] {"asset", "file", "stream"}).build();
    }

    Intent load(long maxAge) {
        run("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        return lastBroadcast();
    }

    @Test
    public void loadTellsFreshStaleNotFoundAndUnreadable() throws Exception {
        // No file yet: NOT_FOUND, sent in a PLAYLIST_NOT_LOADED broadcast.
        assertEquals("NOT_FOUND", load(1000).getStringExtra(EXTRA + "STATUS"));
        assertEquals(Audio203836_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, lastBroadcast().getAction());
        try (OutputStream out = app.openFileOutput(FILE, 0)) {
            out.write("{\"timestamp\":".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", load(1000).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio203836_PlaylistManager.getStatus(app));

        new Playlist.PlaylistFile(playlist()).save(app, FILE);
        // Clearing the current playlist makes the next load read it back from the file.
        Audio203836_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Audio203836_PlaylistManager.BROADCAST_PLAYLIST_LOADED, load(60000).getAction());
        assertEquals(PlaylistStatus.FRESH, Audio203836_PlaylistManager.getStatus(app));
        assertEquals("b.wav", Audio203836_PlaylistManager.getCurrentPlaylist().getUri(1));

        Thread.sleep(20);
        // After at least 20 ms the file is older than a 10 ms limit, so STALE; a limit of 0 still
        // gives PLAYLIST_LOADED.
        assertEquals("STALE", load(10).getStringExtra(EXTRA + "STATUS"));
        assertEquals(Audio203836_PlaylistManager.BROADCAST_PLAYLIST_LOADED, load(0).getAction());
    }

    @Test
    public void expandFetchesThePlaylistFileAndSavesTheResult() throws Exception {
        // Song has a relative path and a 61 s duration; Radio's -1 duration is expected to make it
        // a live source.
        m3u = "#EXTM3U\n#EXTINF:61,Song\nsong.mp3\n#EXTINF:-1,Radio\nhttp://127.0.0.1:1/live\n";
        Audio203836_PlaylistManager.setCurrentPlaylist(playlist());
        run("EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
                .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        Playlist expanded = Audio203836_PlaylistManager.getCurrentPlaylist();
        // One asset from the arrays plus the two M3U entries; song.mp3 resolves against the
        // server's URL, and the folder equals that of the playlist set above.
        assertEquals(3, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3", expanded.getUri(1));
        assertEquals("Song", expanded.getItem(1).title);
        assertTrue(expanded.getItem(1).isCacheable());
        assertTrue(expanded.getItem(2).source.isLive());
        assertEquals("Audio203836/playlist", expanded.folder);
        assertEquals(PlaylistStatus.SAVED, Audio203836_PlaylistManager.getStatus(app));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        assertTrue(file.toPlaylist(app).hasSameOrder(expanded));

        // list.m3u.missing no longer ends in .m3u, so the server answers 404 and expansion fails.
        Manager.arrays[0][1] += ".missing";
        run("EXPAND", new Intent().putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4));
        assertEquals("ERROR_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWritesTheCurrentPlaylistWithItsTimestamp() throws Exception {
        Playlist playlist = playlist();
        playlist.shuffleMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        Audio203836_PlaylistManager.setCurrentPlaylist(playlist);
        // before brackets the timestamp SAVE writes.
        long before = System.currentTimeMillis();
        run("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE));

        assertEquals(Audio203836_PlaylistManager.BROADCAST_PLAYLIST_SAVED, lastBroadcast().getAction());
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        Playlist read = file.toPlaylist(app);
        assertTrue(read.hasSameOrder(playlist) && read.isSameAs(playlist));
        assertEquals(2, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);

        // Without FILENAME the save fails with ERROR_SAVING.
        run("SAVE", new Intent());
        assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        requested = new CountDownLatch(1);
        release = new CountDownLatch(1);
        Audio203836_PlaylistManager.setCurrentPlaylist(playlist());
        final Intent intent = new Intent(ACTION + "EXPAND").putExtra(EXTRA + "FILES_RES_ID", 1)
                .putExtra(EXTRA + "TITLES_RES_ID", 2).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4);
        final Manager manager = Robolectric.buildService(Manager.class, intent).create().get();
        // Expansion runs on its own thread because the server blocks it mid-request.
        Thread worker = new Thread(() -> manager.onHandleIntent(intent));
        worker.start();
        // Waits until the playlist URL was requested, so CANCEL arrives while the expansion is in
        // progress; only then is the request allowed to finish.
        requested.await();
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 2);
        release.countDown();
        worker.join();

        assertEquals(Audio203836_PlaylistManager.BROADCAST_ERROR, lastBroadcast().getAction());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

        // An expansion that reaches the cancelled service is reported once.
        int sent = shadowOf(app).getBroadcastIntents().size();
        manager.onHandleIntent(intent);
        assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
        assertEquals("CANCELLED_EXPANDING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist();
        // previous at index 0 with repeat off stays at 0.
        p.previous();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // Repeat off: a manual advance past the last track returns false and leaves the index.
        assertFalse(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: advance goes from 2 to 0, previous from 0 back to 2.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        // An index outside 0 to 2 leaves -1 and no current item.
        p.setCurrentIndex(5);
        assertEquals(-1, p.getCurrentIndex());
        assertNull(p.getCurrentItem());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackFirstAndSequentialRestoresTheOrder() {
        Playlist p = playlist();
        Playlist original = playlist();
        p.setCurrentIndex(1);
        p.shuffleMode = Playlist.PlaylistMode.SHUFFLE;
        // Shuffling puts the current track, b.wav, at index 0 of the new order.
        p.shuffle();
        assertEquals(0, p.getCurrentIndex());
        assertEquals("b.wav", p.getCurrentItem().uri);
        assertEquals("a.wav", p.getUri(p.indexOf("a.wav")));
        // Setting the field alone, with no other call, must bring back the original order and
        // index 1.
        p.shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
        assertTrue(p.hasSameOrder(original));
        assertEquals(1, p.getCurrentIndex());
    }
}
