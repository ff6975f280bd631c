/*
 * Each start intent is queued on a single worker thread, so downloads run one after another in
 * arrival order. The static active and cancelled sets link the main-thread command handler to the
 * worker: a cancel marks a URI only while it is active, and the copy loop polls that mark. The
 * running counter is changed only on the main thread and stops the service once the last queued
 * job ends.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one file at a time on a worker thread, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI and TO_PATH. The file is
 * written beside TO_PATH and moved there only when complete. Without OVERWRITE, a file already at
 * TO_PATH counts as downloaded. A response whose MIME type is listed in UNACCEPTABLE_MIME_TYPES is
 * an error. The CANCEL action stops the download of FROM_URI that is running or waiting.
 */
public class FileDownloader extends Service {
    static final String PKG = "com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot";

    /** URIs waiting or downloading, and those of them asked to stop. Static: one downloader per process. */
    private static final Set<String> active = new HashSet<String>();
    /**
     * This set is synchronized on its own because the copy loop reads it without holding the
     * active lock.
     */
    private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts the jobs that are queued but not yet finished; it is touched only on the main thread,
     * where onStartCommand runs, so it needs no lock.
     */
    private int running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String from = intent.getStringExtra(PKG + ".extra.FROM_URI");
        // Checking and marking under the active lock keeps a cancel from slipping in between the
        // worker's removal of the URI from the two sets.
        synchronized (active) {
            if ((PKG + ".FileDownloader.action.CANCEL").equals(intent.getAction())) {
                // A cancel for a URI that is neither queued nor running is dropped, so it cannot
                // pre-cancel a later request for that URI.
                if (active.contains(from)) {
                    cancelled.add(from);
                }
                // With nothing queued, a start that only cancels would otherwise leave the service
                // running.
                if (running == 0) {
                    stopSelf();
                }
                return START_NOT_STICKY;
            }
            active.add(from);
        }
        running++;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                download(intent, from);
                // Cleared after the download so that a later request for the same URI starts
                // uncancelled.
                synchronized (active) {
                    active.remove(from);
                    cancelled.remove(from);
                }
                // The decrement is posted back to the main thread, where the increment happens, so
                // stopSelf runs only after the last queued job.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (--running == 0) {
                            stopSelf();
                        }
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
    }

    private void download(Intent intent, String from) {
        String to = intent.getStringExtra(PKG + ".extra.TO_PATH");
        String accept = intent.getStringExtra(PKG + ".extra.ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra(PKG + ".extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra(PKG + ".extra.OVERWRITE", false);
        ArrayList<String> refused = intent.getStringArrayListExtra(PKG + ".extra.UNACCEPTABLE_MIME_TYPES");

        File file = new File(to);
        // Nothing is requested from the network in this case, and DOWNLOADING is never broadcast.
        if (!overwrite && file.exists()) {
            broadcast("DOWNLOADED", from, to, autoplay, null);
            return;
        }
        File part = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 2xx code passes, e.g. 206; a code such as 404 becomes an ERROR broadcast.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            // Drops parameters, so "audio/mpeg; charset=x" is compared as "audio/mpeg"; a missing
            // type becomes "". Only the received type is lowercased, so the refused list must hold
            // lowercase entries.
            type = type == null ? "" : type.split(";")[0].trim();
            if (refused != null && refused.contains(type.toLowerCase())) {
                throw new IOException(type);
            }
            broadcast("DOWNLOADING", from, to, autoplay, null);
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read of up to 8 KB, and the chunk just read is dropped.
                    if (cancelled.contains(from)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            }
            // Checked again after the streams close, so a cancel that arrives after the last chunk
            // still discards the finished file.
            if (cancelled.contains(from)) {
                part.delete();
                broadcast("CANCELLED", from, to, autoplay, null);
            } else if (part.renameTo(file)) {
                broadcast("DOWNLOADED", from, to, autoplay, null);
            } else {
                throw new IOException(to);
            }
        } catch (IOException e) {
            // Also reached when the rename fails, so no .part file is left behind on any error.
            part.delete();
            broadcast("ERROR", from, to, autoplay, getString(R.string.unable_to_download_file, from, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The error text is attached only for ERROR; e.g. the name DOWNLOADED gives the action PKG +
     * ".FileDownloader.broadcast.DOWNLOADED".
     */
    private void broadcast(String name, String from, String to, boolean autoplay, String error) {
        Intent intent = new Intent(PKG + ".FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PKG + ".extra.FROM_URI", from);
        intent.putExtra(PKG + ".extra.TO_PATH", to);
        intent.putExtra(PKG + ".extra.AUTOPLAY", autoplay);
        if (error != null) {
            intent.putExtra(PKG + ".extra.ERROR_MESSAGE", error);
        }
        sendBroadcast(intent);
    }
}
