/*
 * An IntentService that restores the saved audio cache. The FILENAME extra names a private app
 * file, which AudioCacheMap.readFrom parses; the map is then sent back in a broadcast for
 * receivers to adopt. Intents are handled one at a time on the service's worker thread.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the cache map from the app file FILENAME and broadcasts LOADED with it as AUDIO_CACHE, or
 * ERROR, each with FILENAME. A file not written yet (the first start) loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {
    static final String PKG = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PKG + ".extra.FILENAME");
        // getFileStreamPath resolves the name inside the app's private files folder, which is
        // where openFileOutput in AudioCacheSaver writes.
        File file = getFileStreamPath(filename);
        Intent broadcast = new Intent(PKG + ".AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap cache = new AudioCacheMap();
        if (file.exists()) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                cache = AudioCacheMap.readFrom(in);
            } catch (IOException | IllegalArgumentException e) {
                broadcast.setAction(PKG + ".AudioCacheLoader.broadcast.ERROR");
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PKG + ".extra.FILENAME", filename);
        broadcast.putExtra(PKG + ".extra.AUDIO_CACHE", cache);
        sendBroadcast(broadcast);
    }
}
