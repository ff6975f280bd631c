/*
 * Tests Fetcher, which takes a stream URL, reads the stream server's status page over HTTP and
 * reports either the parsed TrackResult or a status code followed by an empty result. A local
 * HttpServer on a free loopback port answers every path with the page the test sets and records
 * the path requested. AsyncTask background work is captured instead of run, so fetch runs it on
 * the test thread and callbacks arrive only when the test idles the main looper.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FetcherTest {
    private HttpServer server;
    private String page;
    private String requested;
    private String streamUrl;
    private final List<Runnable> background = new ArrayList<>();
    /**
     * Listener calls in order: a TrackResult for onStreamInfo, or "url code" text for onStatus.
     */
    private final List<Object> calls = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested = exchange.getRequestURI().getPath();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The fetcher is given this ";stream.mp3" URL; the test expects it to request /7.html on
        // the same host and port.
        streamUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        // Background work is queued in the list rather than run on an executor thread.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the fetch's background work; the result waits on the main looper. */
    private Fetcher fetch() {
        Fetcher fetcher = new Fetcher(new Fetcher.Listener() {
            @Override
            public void onStreamInfo(TrackResult info) {
                calls.add(info);
            }

            @Override
            public void onStatus(String url, int code) {
                calls.add(url + " " + code);
            }
        });
        fetcher.execute(streamUrl);
        // Runs the queued work synchronously, then clears the list so a later fetch in the same
        // test does not rerun it.
        for (Runnable work : background) {
            work.run();
        }
        background.clear();
        return fetcher;
    }

    @Test
    public void readsTheStreamServersStatusPage() {
        // Six comma-separated integers, then the title; commas inside the title stay part of it.
        page = "<html><body>12,1,40,100,9,128,Band - Song, Live</body></html>";
        fetch();
        shadowOf(getMainLooper()).idle();

        assertEquals("/7.html", requested);
        assertEquals(1, calls.size());
        TrackResult result = (TrackResult) calls.get(0);
        assertEquals("Band - Song, Live", result.getSongTitle());
        // The six numbers map in order to current listeners, status, peak, maximum, unique
        // listeners and bitrate.
        assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(result.currentListeners, result.status,
                result.peakListeners, result.maxListeners, result.uniqueListeners, result.bitrate));
    }

    @Test
    public void aMalformedOrUnreachablePageReportsItsCodeThenTheEmptyResult() {
        page = "<html><body>no status here</body></html>";
        fetch();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(streamUrl + " -3", TrackResult.empty()), calls);

        calls.clear();
        // With the server stopped the connection fails, which is reported as code -1.
        server.stop(0);
        fetch();
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList(streamUrl + " -1", TrackResult.empty()), calls);
    }

    @Test
    public void aCancelledFetchCallsBackNothing() {
        page = "<html><body>12,1,40,100,9,128,Song</body></html>";
        // Cancelled after the background work ran but before the main looper delivers its result,
        // so no callback may fire.
        fetch().cancel(true);
        shadowOf(getMainLooper()).idle();
        assertTrue(calls.isEmpty());
    }
}
