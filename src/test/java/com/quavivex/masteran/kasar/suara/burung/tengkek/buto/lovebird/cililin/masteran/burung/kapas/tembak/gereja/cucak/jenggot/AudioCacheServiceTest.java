/*
 * Tests AudioCacheService and FileDownloader against an in-process HttpServer on a free local
 * port. The server returns a 20,000-byte track, a 404, an HTML page, or a slow response that
 * latches hold open. AsyncTasks run inline, drain runs the services the cache starts, and await
 * polls a condition while idling the main looper. Each test drives the cache through its public
 * calls, then checks its state, the files on disk and the broadcasts it sent.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for the extra keys and broadcast actions; every check appends a suffix to it.
     */
    private static final String PKG = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot";
    /**
     * Filled in setUp with (byte) i, which wraps, so the contents repeat every 256 bytes. A
     * truncated or misplaced copy fails assertArrayEquals.
     */
    private static final byte[] TRACK = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Lets the slow response send its second chunk. cancelStopsARunningDownload opens it after the
     * cancel, and tearDown opens it for every test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /** Holds the slow response open after its second chunk, so only a cancel inside the read loop ends it. */
    private final CountDownLatch hold = new CountDownLatch(1);
    /**
     * Every state the cache listener reported, in order.
     */
    private final List<CacheItem.CacheState> heard = new ArrayList<>();
    private HttpServer server;
    /**
     * Volatile because the server thread increments it and the test thread reads it.
     */
    private volatile int requests;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < TRACK.length; i++) {
            TRACK[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port; url() reads the actual port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            String path = exchange.getRequestURI().getPath();
            // The content type is set before the branches, so every response carries it. Paths
            // ending in .html get text/html, which the refused-type test relies on.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 sends headers only, with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.startsWith("/slow")) {
                // A length of 0 selects chunked encoding, so the client cannot know the total size
                // and keeps reading until the body ends.
                exchange.sendResponseHeaders(200, 0);
                OutputStream body = exchange.getResponseBody();
                body.write(TRACK, 0, 10000);
                body.flush();
                try {
                    // Waits at most 5 s for release and then at most 30 s for hold, so a download
                    // can sit inside its read loop for the whole test.
                    release.await(5, TimeUnit.SECONDS);
                    body.write(TRACK, 10000, 5000);
                    body.flush();
                    hold.await(30, TimeUnit.SECONDS);
                    body.write(TRACK, 15000, 5000);
                } catch (Exception ignored) {
                    // the client has gone
                }
            } else {
                exchange.sendResponseHeaders(200, TRACK.length);
                exchange.getResponseBody().write(TRACK);
            }
            // Closes the exchange on every branch, including after a write failed because the
            // client went away.
            exchange.close();
        });
        server.start();
        // Makes AsyncTasks run synchronously on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        // Records each status the cache reports; downloadsARemoteTrackIntoTheCache checks the
        // second one.
        cache.setListener((from, status) -> heard.add(status));
    }

    @After
    public void tearDown() {
        // Opens both latches so a server handler that is still blocked can finish before the
        // server stops.
        release.countDown();
        hold.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Runs what the services started, as the host does: IntentServices on this thread, FileDownloader on its worker. */
    @SuppressWarnings("unchecked")
    private void drain() throws Exception {
        // Repeats until no started service is left, so services started while another intent is
        // handled are run too.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // Parcelled as on a device, as the AudioCacheMap in it is.
            Intent intent = ScreenHost.parcelled(started);
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (type == FileDownloader.class) {
                Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
            } else {
                IntentService service = Robolectric.buildService((Class<IntentService>) type, intent).create().get();
                // onHandleIntent is protected, so it is called by reflection on the service built
                // for this intent.
                type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(service, intent);
            }
        }
        // Idles the main looper so the broadcasts and callbacks the services posted are delivered.
        shadowOf(getMainLooper()).idle();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with a 10 ms sleep each time, about 5 seconds in all, idling the
        // main looper between checks. A final assertion makes a timeout fail the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent lastBroadcast(String action) {
        // Keeps the latest broadcast whose action is PKG plus action, or returns null when there
        // is none.
        Intent last = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((PKG + action).equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void downloadsARemoteTrackIntoTheCache() throws Exception {
        String from = url("track.mp3");
        // download returns true when it accepts the request, and the item stays QUEUED until drain
        // runs the downloader.
        assertTrue(cache.download(from, false, true));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(from).state);
        drain();
        // The transfer runs on FileDownloader's worker, so the state is polled instead of being
        // checked right after drain.
        await(() -> cache.getStatus(from) == CacheItem.CacheState.DOWNLOADED);

        assertTrue(cache.getItem(from).downloaded);
        assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getPath(from)).toPath()));
        // Index 1, the second reported state, must be DOWNLOADING.
        assertEquals(CacheItem.CacheState.DOWNLOADING, heard.get(1));
        Intent done = lastBroadcast(".AudioCache.broadcast.DOWNLOADED");
        // The DOWNLOADED broadcast carries the cache's path for the file and the true flag that
        // was passed to download.
        assertEquals(cache.getPath(from), done.getStringExtra(PKG + ".extra.TO_PATH"));
        assertTrue(done.getBooleanExtra(PKG + ".extra.AUTOPLAY", false));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String from = url("slow.mp3");
        cache.download(from, false, false);
        drain();
        // Waits until the first 10,000 bytes are flowing, so the cancel reaches a transfer that is
        // already running.
        await(() -> cache.getStatus(from) == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(from);
        drain();
        // Opened only after the cancel has been handled, so the next chunk arrives at a read loop
        // that must notice the cancel.
        release.countDown();
        await(() -> cache.getStatus(from) == CacheItem.CacheState.CANCELLED);

        assertFalse(cache.isCached(from));
        assertFalse(new File(cache.getPath(from)).exists());
        // Neither the final file nor its .part file may remain after a cancel.
        assertFalse(new File(cache.getPath(from) + ".part").exists());
    }

    @Test
    public void httpErrorsAndRefusedTypesEndInError() throws Exception {
        // missing.mp3 gets a 404 and page.html gets an HTML type. Both must end in ERROR with no
        // file left behind.
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            String from = url(name);
            cache.download(from, false, false);
            drain();
            await(() -> cache.getStatus(from) == CacheItem.CacheState.ERROR);
            assertFalse(cache.isCached(from));
            assertFalse(new File(cache.getPath(from)).exists());
        }
        Intent error = lastBroadcast(".AudioCache.broadcast.ERROR");
        // The last ERROR broadcast comes from page.html, and its message must name the refused
        // text/html type.
        assertEquals(url("page.html"), error.getStringExtra(PKG + ".extra.FILE"));
        String message = error.getStringExtra(PKG + ".extra.ERROR_MESSAGE");
        assertTrue(message, message.contains("text/html"));
    }

    @Test
    public void downloadIsRefusedOffline() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download must return false and start no service.
        shadowOf(manager).setActiveNetworkInfo(null);

        assertFalse(cache.download(url("track.mp3"), false, false));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void overwriteDecidesWhetherAnExistingFileIsFetchedAgain() throws Exception {
        File file = new File(app.getFilesDir(), "kept.mp3");
        // A three-byte file already sits at the target path before either pass.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        for (boolean overwrite : new boolean[] {false, true}) {
            // Starts FileDownloader directly with its extras, without going through the cache.
            Intent intent = new Intent(app, FileDownloader.class);
            intent.putExtra(PKG + ".extra.FROM_URI", url("track.mp3"));
            intent.putExtra(PKG + ".extra.TO_PATH", file.getPath());
            intent.putExtra(PKG + ".extra.OVERWRITE", overwrite);
            Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
            // Broadcasts add up across the loop: one after the first pass and two after the
            // second.
            int count = overwrite ? 2 : 1;
            await(() -> countBroadcasts(".FileDownloader.broadcast.DOWNLOADED") == count);
            // Without overwrite no request reaches the server and the file is kept; with overwrite
            // exactly one request is made.
            assertEquals(overwrite ? 1 : 0, requests);
        }
        // After the overwriting pass the file holds the whole track instead of the three bytes.
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
    }

    private int countBroadcasts(String action) {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            count += (PKG + action).equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String from = url("track.mp3");
        File file = new File(app.getFilesDir(), "track.mp3");
        // Creates an empty file and registers it as a finished download, without any transfer.
        new FileOutputStream(file).close();
        cache.setPath(from, file.getPath());
        cache.setDownloaded(from, true);

        assertTrue(cache.deleteDownload(from));
        // Idles the main looper so any work the delete posted has run before the checks.
        shadowOf(getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(cache.isCached(from));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(from));
        assertNotNull(lastBroadcast(".AudioCache.broadcast.DELETED"));
    }

    @Test
    public void deletingAMissingFileOnlyResetsTheEntry() {
        String from = url("track.mp3");
        cache.setPath(from, new File(app.getFilesDir(), "gone.mp3").getPath());
        cache.setDownloaded(from, true);

        // A recorded path whose file is gone still counts as a successful delete, but no DELETED
        // broadcast is sent.
        assertTrue(cache.deleteDownload(from));

        assertFalse(cache.getItem(from).downloaded);
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(from));
        assertEquals(null, lastBroadcast(".AudioCache.broadcast.DELETED"));
    }

    @Test
    public void theCacheIndexIsSavedAndLoadedOnTheNextStart() throws Exception {
        String from = url("track.mp3");
        // drain runs whatever requestCache started before any entries are set.
        cache.requestCache("test_cache.dat");
        drain();
        cache.setPath(from, "/somewhere/track.mp3");
        cache.setDownloaded(from, true);
        cache.setStatus(from, CacheItem.CacheState.PAUSED);
        // destroy followed by drain must write the index file, because the next instance reads it
        // back.
        controller.destroy();
        drain();

        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        // A fresh instance knows no entries until requestCache loads the same file.
        assertFalse(next.contains(from));
        next.requestCache("test_cache.dat");
        drain();

        assertTrue(next.contains(from));
        assertTrue(next.getItem(from).downloaded);
        assertEquals("/somewhere/track.mp3", next.getPath(from));
        // The path, the downloaded flag and the PAUSED state all survive the round trip, and
        // LOADED is broadcast.
        assertEquals(CacheItem.CacheState.PAUSED, next.getStatus(from));
        assertNotNull(lastBroadcast(".AudioCache.broadcast.LOADED"));
    }
}
