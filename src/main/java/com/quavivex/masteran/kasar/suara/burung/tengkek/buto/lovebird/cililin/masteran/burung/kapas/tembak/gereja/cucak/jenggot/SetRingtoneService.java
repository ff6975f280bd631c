/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the track,
 * the playlist folder and the sound type from extras named with PREFIX, then checks the
 * preconditions. It then calls setSound, which copies the file, adds it to the media store and
 * changes the default sound. An IOException or RuntimeException from setSound ends in the ERROR
 * broadcast, so every handled intent gets exactly one broadcast.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as ringtone, notification or alarm sound: it copies the track (an asset of the
 * playlist folder, or a remote file) to the matching folder of external storage, registers the
 * copy with the media store and hands it to RingtoneManager. It broadcasts RINGTONE_SET, or ERROR
 * for a live stream, missing external storage or a failed copy.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Namespace for this service's extra keys and broadcast actions. Callers must build exactly
     * the same strings.
     */
    private static final String PREFIX =
            "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or a missing item skips all work and ends in ERROR.
        AudioItem item = intent != null ? (AudioItem) intent.getParcelableExtra(PREFIX + "AUDIO_ITEM") : null;
        boolean done = false;
        if (item != null && !item.source.isLive() &&
            Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                // RINGTONE_TYPE defaults to TYPE_RINGTONE when the extra is absent.
                done = setSound(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"),
                                intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
            }
            catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        sendBroadcast(new Intent(PREFIX + (done ? "RINGTONE_SET" : "ERROR")));
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm is filed under the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS :
                           type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                           Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The file name is the URI's last path segment; for example "sounds/bird.mp3" gives
        // "bird.mp3". A URI with no path segment makes the method return false.
        String name = Uri.parse(item.uri).getLastPathSegment();
        // Also fails when the target folder does not exist and cannot be created.
        if (name == null || (!dir.isDirectory() && !dir.mkdirs())) {
            return false;
        }
        // FileOutputStream overwrites any existing file with the same name.
        File file = new File(dir, name);

        // Asset paths are prefixed with the playlist folder when it is non-empty.
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        else {
            in = new URL(item.uri).openStream();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        finally {
            in.close();
            out.close();
        }

        String mimeType = MimeTypeMap.getSingleton()
                                     .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE,
                   item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // The flags mark the copy as a sound of the chosen type and never as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()),
                                              values);
        // insert returns null when no row was added; that path sends the ERROR broadcast.
        if (uri == null) {
            return false;
        }
        // The default sound changes only after a successful insert, and it points at the new
        // content URI.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
