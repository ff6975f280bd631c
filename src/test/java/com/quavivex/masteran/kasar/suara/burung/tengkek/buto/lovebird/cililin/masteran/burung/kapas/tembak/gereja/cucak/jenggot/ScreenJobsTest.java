/*
 * Runs the same user jobs on each playlist screen class listed in screens(), one parameterized run
 * per class. Before each test a MediaServer and a fresh ScreenHost are created and the screen is
 * launched through its launcher intent; afterwards the static DataSource transform is reset and
 * the server stopped. Tests act through views, menus and context menus, drain the host after each
 * act so that started services run, and then check both the shared AudioService and the screen's
 * views. Resources are looked up by the screen's simple name, so every listed class needs its
 * matching string and array resources.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The jobs of each playlist screen, run from the launcher as a user would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {

    /**
     * The name pattern labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio203836.class},
                {Audio203837.class},
                {Audio203841.class},
                {Audio203842.class},
                {Audio203844.class},
                {Audio243689.class},
                {Audio243696.class},
                {Audio243778.class},
                {Audio243781.class},
        });
    }

    private final Class<? extends Activity> screen;
    private ScreenHost host;
    /**
     * Both controller and activity are replaced when a test relaunches or recreates the screen; a
     * test that keeps the old activity would act on a destroyed one.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private MediaServer media;

    public ScreenJobsTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void launch() throws IOException {
        media = new MediaServer();
        host = new ScreenHost();
        controller = host.launch(screen);
        activity = controller.get();
    }

    @After
    public void resetTransform() {
        // tagFirstTrack installs a static transform, and resetting it keeps one run's data-source
        // keys out of the next.
        DataSource.reset();
        media.stop();
    }

    private String name() {
        return screen.getSimpleName();
    }

    private int res(String type, String name) {
        // A missing resource gives id 0, and looking that up throws Resources.NotFoundException,
        // so a screen without the expected resources fails loudly.
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }

    private String[] files() {
        // For Audio203836, for example, this reads the array Audio203836_track_files.
        return activity.getResources().getStringArray(res("array", name() + "_track_files"));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        return host.row(activity, position);
    }

    private void pickFromContextMenu(int position, int group) {
        host.pickFromContextMenu(activity, position, group);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Every click is followed by drain, so the service work it triggers has run before the
        // test asserts.
        host.drain();
    }

    private AudioService audio() {
        // This is the host's cached instance, the same one the screen is bound to.
        return host.service(AudioService.class);
    }

    @Test
    public void opensWithTitleRowsAndControls() {
        assertEquals(activity.getString(res("string", name() + "_activity_title")), activity.getTitle().toString());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertEquals(files().length, recycler.getAdapter().getItemCount());
        for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.seekbar, R.id.time_current, R.id.time_total}) {
            assertNotNull(activity.findViewById(id));
        }
    }

    @Test
    public void rowTapPlaysAndTheControlsFollow() {
        // Tapping row 1 plays the second track; drain delivers the resulting start to the cached
        // AudioService.
        row(1).performClick();
        host.drain();
        String second = activity.getResources().getStringArray(res("array", name() + "_track_titles"))[1];
        assertTrue(audio().isPlaying());
        assertEquals(second, audio().getCurrentItem().title);
        assertEquals(second, text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // The expected "1:00" follows from the 60000 ms duration that the host gives every data
        // source.
        assertEquals("1:00", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio().isPlaying());

        // Starting from index 1, prev moves to 0 and next moves back to 1.
        click(R.id.prev);
        assertEquals(0, audio().getPlaylist().getCurrentIndex());
        click(R.id.next);
        assertEquals(1, audio().getPlaylist().getCurrentIndex());

        // Opened afresh, the screen leaves its playlist playing where it is.
        controller.pause().stop().destroy();
        controller = host.launch(screen);
        activity = controller.get();
        assertTrue(audio().isPlaying());
        assertEquals(1, audio().getPlaylist().getCurrentIndex());
        // clickMenuItem does not drain, so the stop is delivered by the explicit drain that
        // follows.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.drain();
        assertTrue(audio().isStopped());
    }

    @Test
    public void shuffleAndRepeatByButtonsAndMenuOutliveRecreation() {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, audio().getShuffleMode());
        // The repeat indicator reports the current-song mode on this tap; after the menu sets
        // ALL_TRACKS, the next tap below reports repeat off.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        host.drain();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());

        // Recreation keeps the bound service, so the shuffle mode must survive it.
        controller.recreate();
        activity = controller.get();
        host.drain();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, audio().getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        host.drain();
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, audio().getShuffleMode());
    }

    /** Tags of the first track, as the device's decoder would read them from the asset. */
    private void tagFirstTrack() throws IOException {
        // Keys file-descriptor sources by offset alone. The source built here and the one the app
        // builds for the same asset therefore share the key "asset@" plus that offset, and with it
        // the added metadata.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String folder = audio().getPlaylist().folder;
        AssetFileDescriptor afd = activity.getAssets().openFd(folder + "/" + files()[0]);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Closing is safe here because the key depends only on the offset that has already been
        // read.
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Test Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
    }

    private Dialog trackInfo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void trackInfoShowsEachTracksTextsAndOutlivesRecreation() throws IOException {
        tagFirstTrack();
        // Group 6 is the entry this test expects to open the track-info dialog for the row.
        pickFromContextMenu(0, 6);
        Dialog dialog = trackInfo();
        assertEquals("Test Artist", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Test Album", ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());

        // The dialog is dismissed so that the latest dialog afterwards is the one opened for row
        // 1.
        dialog.dismiss();
        pickFromContextMenu(1, 6);
        String second = activity.getResources().getStringArray(res("array", name() + "_track_titles"))[1];
        assertEquals(second, ((TextView) trackInfo().findViewById(R.id.title_text)).getText().toString());
        // The status title is captured before recreation to check that it is unchanged afterwards.
        String status = text(R.id.track_title);

        controller.recreate();
        activity = controller.get();
        host.drain();
        // After recreation the dialog must be showing again, still with the second track's title.
        assertEquals(second, ((TextView) trackInfo().findViewById(R.id.title_text)).getText().toString());
        assertEquals(status, text(R.id.track_title));
    }

    @Test
    public void sharesFromTheOptionsMenuAndTheContextMenu() {
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to "));

        // Group 4 shares row 1, and the text must be listening_to formatted with that row's title.
        pickFromContextMenu(1, 4);
        shared = shadowOf(activity).getNextStartedActivity();
        String second = activity.getResources().getStringArray(res("array", name() + "_track_titles"))[1];
        assertEquals(activity.getString(R.string.listening_to, second), shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Picks a set-as entry, goes through the write-settings and storage permission dialogs, and returns the sound set. */
    private android.net.Uri setAsSound(int group, int type) {
        // Registered under the MediaStore authority so that the service's inserts land in the
        // FakeMediaStore; each call registers it again.
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        pickFromContextMenu(0, group);
        AlertDialog writeSettings = (AlertDialog) ShadowDialog.getLatestDialog();
        // The write-settings dialog does not always appear. When it does, it is confirmed, and the
        // settings activity it started is answered with RESULT_OK.
        if (writeSettings != null && writeSettings.isShowing()) {
            writeSettings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity).grantPermissions(request.requestedPermissions);
        // The permission result is delivered by hand with a single PERMISSION_GRANTED entry.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // drain runs the service the screen started; as an IntentService it does its work inline.
        host.drain();
        return RingtoneManager.getActualDefaultRingtoneUri(activity, type);
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() {
        // Groups 1, 2 and 3 on row 0 must set the ringtone, notification and alarm sounds in turn.
        assertNotNull(setAsSound(1, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(setAsSound(2, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(setAsSound(3, RingtoneManager.TYPE_ALARM));
    }
}
