package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio243781's expandable playlist entry: opening the screen expands it through
 * Audio243781_PlaylistManager from the stand-in media server, and the refresh item expands it again.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio243781PlaylistTest {
    private HttpServer server;
    private ProxySelector systemProxies;
    private volatile byte[] playlistFile;

    @Before
    public void serveMedia() throws IOException {
        playlistFile = Files.readAllBytes(Paths.get("stubs/media/playlist.m3u"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/playlist.m3u", exchange -> {
            byte[] body = playlistFile;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The track list names the media server's own port; this machine's server for the test has a
        // free port, so requests for the media server go to it as to a proxy.
        systemProxies = ProxySelector.getDefault();
        final Proxy toServer = new Proxy(Proxy.Type.HTTP, server.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(uri.getPort() == 8765 ? toServer : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void stopMedia() {
        ProxySelector.setDefault(systemProxies);
        server.stop(0);
    }

    @Test
    public void openingExpandsThePlaylistEntryAndRefreshExpandsItAgain() {
        ScreenHost host = new ScreenHost();
        Audio243781 screen = host.launch(Audio243781.class).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        assertEquals(3, adapter.getItemCount());
        assertEquals("http://127.0.0.1:8765/track.wav", ((AudioItem) adapter.getItem(2)).uri);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());

        playlistFile = "#EXTINF:5,One\none.wav\n#EXTINF:6,Two\ntwo.wav\n".getBytes(StandardCharsets.UTF_8);
        screen.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.drain();
        adapter = (PlaylistAdapter) list.getAdapter();
        assertEquals(4, adapter.getItemCount());
        assertEquals("http://127.0.0.1:8765/two.wav", ((AudioItem) adapter.getItem(3)).uri);
        assertEquals("Two", ((AudioItem) adapter.getItem(3)).title);
        assertFalse(refresh.isActionViewExpanded());
    }
}
