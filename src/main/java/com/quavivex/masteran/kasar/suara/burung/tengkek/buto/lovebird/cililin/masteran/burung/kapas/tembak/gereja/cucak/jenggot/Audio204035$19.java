/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, with no other
 * effect on the activity.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.widget.Toast;

final class Audio204035$19 implements Runnable {
    final Audio204035 outer;

    Audio204035$19(Audio204035 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
