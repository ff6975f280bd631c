/*
 * Each tick runs the caller's code and then reposts the same Runnable, so one chain keeps going
 * until stop removes the pending post.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second while started; the screens blink the paused time with it.
 */
final class BlinkTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    BlinkTimer(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, 500);
            }
        };
    }

    void start() {
        // Clearing first keeps a second start from running two chains at once, which would double
        // the tick rate.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, 500);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
