/*
 * Runs an Audio243781 screen in ScreenHost against a local MediaServer and follows its playlist
 * entry through two expansions. The first expansion happens at launch. The test then gives the
 * server a new playlist.m3u, selects the refresh menu item and calls host.drain so the expansion
 * can finish before the adapter is read again.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import java.io.IOException;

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
    private MediaServer media;

    @Before
    public void serveMedia() throws IOException {
        media = new MediaServer();
    }

    @After
    public void stopMedia() {
        media.stop();
    }

    @Test
    public void openingExpandsThePlaylistEntryAndRefreshExpandsItAgain() {
        ScreenHost host = new ScreenHost();
        Audio243781 screen = host.launch(Audio243781.class).get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        // After the expansion at launch there are three rows, and the third is the remote file on
        // the local server.
        assertEquals(3, adapter.getItemCount());
        assertEquals("http://127.0.0.1:8765/track.wav", ((AudioItem) adapter.getItem(2)).uri);
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());

        // A two-entry M3U with #EXTINF durations and titles. Its relative names must resolve
        // against the server, so two.wav becomes a full URL.
        media.serve("playlist.m3u", "#EXTINF:5,One\none.wav\n#EXTINF:6,Two\ntwo.wav\n");
        screen.onOptionsItemSelected(refresh);
        // The refresh item's action view stays expanded while the expansion runs and must collapse
        // once it has finished.
        assertTrue(refresh.isActionViewExpanded());
        host.drain();
        // The adapter is fetched again because the screen may have installed a new one after the
        // expansion.
        adapter = (PlaylistAdapter) list.getAdapter();
        assertEquals(4, adapter.getItemCount());
        // Row 3 is the second M3U entry, and it carries the #EXTINF title "Two".
        assertEquals("http://127.0.0.1:8765/two.wav", ((AudioItem) adapter.getItem(3)).uri);
        assertEquals("Two", ((AudioItem) adapter.getItem(3)).title);
        assertFalse(refresh.isActionViewExpanded());
    }
}
