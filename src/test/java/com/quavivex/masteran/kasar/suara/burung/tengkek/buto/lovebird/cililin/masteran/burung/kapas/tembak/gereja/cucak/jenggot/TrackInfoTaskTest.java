/*
 * Checks that both track-info tasks read title, artist, album and year through a shadowed
 * MediaMetadataRetriever and pass a TrackInfo, or null, to a callback. Tags are registered on the
 * shadow per DataSource, so each key must equal what the task hands to setDataSource. Background
 * work runs inline, and idling the main looper delivers the callbacks before the asserts run.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list, filled in
     * delivery order.
     */
    private final List<TrackInfo> results = new ArrayList<>();

    @Before
    public void runBackgroundWorkInPlace() {
        // Running doInBackground on the calling thread leaves only the main-looper post of the
        // result, which idle() then drains.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Registers tags for a source, as the device's decoder would find them in the file. */
    private static void tag(DataSource source, String title) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Tester");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2024");
    }

    @Test
    public void readsAnAssetsTagsAndClosesItsDescriptor() throws Exception {
        File track = File.createTempFile("tone", ".mp3");
        track.deleteOnExit();
        // The file is empty. The shadow matches on descriptor, offset 0 and length 100, not on
        // contents, so these values must match the DataSource built from them below.
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(track, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100);
        FileDescriptor fd = afd.getFileDescriptor();
        tag(DataSource.toDataSource(fd, 0, 100), "Asset tone");

        new AssetTrackInfoTask(results::add).execute(afd);
        shadowOf(getMainLooper()).idle();

        TrackInfo info = results.get(0);
        assertEquals(Arrays.asList("Asset tone", "Tester", "Tones", "2024"),
                Arrays.asList(info.title, info.artist, info.album, info.year));
        // An invalid descriptor shows the task closed the asset after reading it.
        assertFalse(fd.valid());
    }

    @Test
    public void readsATrackByPathAndGivesNullForAnUnreadableUrl() throws Exception {
        String path = File.createTempFile("tone", ".mp3").getPath();
        tag(DataSource.toDataSource(path), "File tone");
        String url = "http://localhost/missing.mp3";
        // This makes setDataSource throw for the URL, so the task must report null instead of
        // failing.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());

        new StreamTrackInfoTask(results::add).execute(path);
        new StreamTrackInfoTask(results::add).execute(url);
        shadowOf(getMainLooper()).idle();

        assertEquals("File tone", results.get(0).title);
        // Inline execution keeps results in call order: the path first, then the URL.
        assertNull(results.get(1));
        assertEquals(2, results.size());
    }
}
