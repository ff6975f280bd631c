/*
 * Keeps one static application Context, so no screen is held by it, and derives every network
 * check from it; the storage check needs no Context.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for the audio cache. The checks are static and take no arguments, so
 * they read the app Context that AudioCacheService hands over in onCreate; before that, isOnline
 * assumes a connection and isAutoDownloadAllowed refuses.
 */
final class NetworkUtils {
    static Context context;

    private NetworkUtils() {
    }

    static void setContext(Context context) {
        NetworkUtils.context = context.getApplicationContext();
    }

    /** Downloaded files are trusted only while the shared storage that holds them is mounted. */
    static boolean isExternalSyncAllowed() {
        // Any other state, such as read-only or removed, gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Queued tracks download by themselves only over an unmetered network (Wi-Fi), not mobile data. */
    static boolean isAutoDownloadAllowed() {
        ConnectivityManager manager = connectivity();
        // isOnline is consulted only once a manager exists, so without a Context this returns
        // false even though isOnline alone would return true.
        return manager != null && isOnline() && !manager.isActiveNetworkMetered();
    }

    static boolean isOnline() {
        ConnectivityManager manager = connectivity();
        if (manager == null) {
            return true;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // An active network that is still connecting counts as offline.
        return info != null && info.isConnected();
    }

    private static ConnectivityManager connectivity() {
        return context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
