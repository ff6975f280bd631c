/*
 * Runs an Audio203836 screen inside ScreenHost against a local MediaServer, which is started
 * before each test and stopped after it. Both tests pick context-menu items by row. One reads the
 * live stream's status dialog and then tries to make the stream a sound. The other downloads the
 * remote file into AudioCacheService and deletes it again.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio203836's remote file and live stream, served by the stand-in media server (stubs/media). */
@RunWith(RobolectricTestRunner.class)
public class Audio203836RemoteTracksTest {
    /**
     * Rows of the screen's list, passed to pickFromContextMenu together with an item index.
     */
    private static final int REMOTE_FILE = 2;
    private static final int LIVE_STREAM = 3;

    private MediaServer media;
    private ScreenHost host;
    private Audio203836 screen;

    @Before
    public void start() throws Exception {
        media = new MediaServer();
        host = new ScreenHost();
        screen = host.launch(Audio203836.class).get();
    }

    @After
    public void stop() {
        media.stop();
    }

    @Test
    public void liveStreamInfoShowsTheStatusPageAndTheStreamIsNoSound() {
        host.pickFromContextMenu(screen, LIVE_STREAM, 6);
        TextView shoutcast = ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
        String status = shoutcast.getText().toString();
        // The status text must start with the online label and include the bitrate label formatted
        // with 128.
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, 128)));
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertTrue(title.getText().toString().endsWith("Stand-in song"));

        // With storage permission granted, choosing item 2 on the live stream must show the
        // refusal toast, naming the notification sound.
        shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.pickFromContextMenu(screen, LIVE_STREAM, 2);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteTrackDownloadsIntoTheCacheAndIsDeletedAgain() throws InterruptedException {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = "http://127.0.0.1:8765/track.wav";
        host.pickFromContextMenu(screen, REMOTE_FILE, 12);
        // Polls up to 300 times with a 10 ms sleep each time, about 3 seconds in all. Each round
        // drains the host so the download's callbacks run.
        for (int i = 0; i < 300 && !cache.isCached(uri); i++) {
            Thread.sleep(10);
            host.drain();
        }
        assertTrue(cache.isCached(uri));
        File copy = new File(cache.getPath(uri));
        assertTrue(copy.exists());

        // Item 19 on the same row must remove both the downloaded file and the cache entry.
        host.pickFromContextMenu(screen, REMOTE_FILE, 19);
        assertFalse(copy.exists());
        assertFalse(cache.isCached(uri));
    }
}
