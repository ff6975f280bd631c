/*
 * An IntentService that saves the audio cache. It takes the map from the AUDIO_CACHE extra, writes
 * it with AudioCacheMap.writeTo into the private app file named by FILENAME, and reports the
 * outcome by broadcast. AudioCacheLoader reads the same file back.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the app file FILENAME and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    static final String PKG = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PKG + ".extra.FILENAME");
        // The map arrives rebuilt by AudioCacheMap.CREATOR, because intent extras are parcelled on
        // the way to the service.
        AudioCacheMap cache = intent.getParcelableExtra(PKG + ".extra.AUDIO_CACHE");
        String result = "SAVED";
        try (DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            cache.writeTo(out);
        } catch (IOException e) {
            result = "ERROR";
        }
        // The action ends in SAVED unless writing threw an IOException, in which case it ends in
        // ERROR.
        Intent broadcast = new Intent(PKG + ".AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PKG + ".extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
