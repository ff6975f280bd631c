/*
 * Drives SetRingtoneService directly, without a screen, against a FakeMediaStore registered under
 * the MediaStore authority and a playlist built from the Audio203836 resources. setAsSound builds
 * the same extras the screens send, runs onHandleIntent on the calling thread and returns the
 * action of the last broadcast, which the tests compare with the RINGTONE_SET or ERROR action. The
 * tests then check the default sound URI, the media-store row and the copied file.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every extra key and broadcast action here is this prefix plus a suffix, for example PREFIX +
     * "AUDIO_ITEM".
     */
    private static final String PREFIX = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.";

    private Application app;
    private FakeMediaStore mediaStore;
    private Playlist playlist;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric reports no external storage unless told; a device has it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mediaStore = Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The path is set before building; the playlist's folder is then used for asset lookups,
        // as in the comparison against tone_a.wav.
        builder.path = "Audio203836/playlist_679366_672437_203836";
        playlist = builder.fromResources(app, R.array.Audio203836_track_files, R.array.Audio203836_track_titles,
                R.array.Audio203836_track_descriptions, R.array.Audio203836_track_types).build();
    }

    /** Runs the service as the screens start it and returns the action it broadcast. */
    private String setAsSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder)
                .putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent runs on this thread, so the broadcast has been sent by the time it
        // returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Broadcasts accumulate across calls, so the last entry is this call's result; a call that
        // broadcasts nothing would make the index -1 and throw.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void assetTrackBecomesTheRingtone() throws IOException {
        assertEquals(PREFIX + "RINGTONE_SET", setAsSound(playlist.getItem(0), RingtoneManager.TYPE_RINGTONE));

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The fake store's ids start at 1, so the URI's last segment minus one is the row index:
        // id 1 maps to rows.get(0).
        ContentValues row = mediaStore.rows.get((int) Long.parseLong(ringtone.getLastPathSegment()) - 1);
        assertEquals("Tone A", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The copy must go to the public Ringtones directory of external storage.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), copy.getParentFile());
        // The copied file must match the asset byte for byte.
        assertArrayEquals(read(app.getAssets().open(playlist.folder + "/tone_a.wav")), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void liveStreamsAndMissingStorageAreRefused() throws IOException {
        // A stream whose URL could be read is still refused.
        File stream = File.createTempFile("live", ".wav");
        stream.deleteOnExit();
        // The file exists and its URL can be read, yet a STREAM source must still end in ERROR.
        AudioItem live = new AudioItem(stream.toURI().toString(), AudioItem.Source.STREAM, "Live", "");
        assertEquals(PREFIX + "ERROR", setAsSound(live, RingtoneManager.TYPE_ALARM));

        // With storage unmounted the service must answer ERROR, set no default sound and insert no
        // row.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals(PREFIX + "ERROR", setAsSound(playlist.getItem(0), RingtoneManager.TYPE_NOTIFICATION));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(mediaStore.rows.isEmpty());
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads 8192-byte chunks until read returns -1, then closes the stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
