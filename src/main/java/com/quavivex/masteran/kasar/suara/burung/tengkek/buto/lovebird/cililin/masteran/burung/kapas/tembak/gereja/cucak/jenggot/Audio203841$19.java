/*
 * Removes dialog 3 and shows a toast saying the track info could not be obtained.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.widget.Toast;

final class Audio203841$19 implements Runnable {
	final Audio203841 outer;

	Audio203841$19(Audio203841 audio203841) {
		outer = audio203841;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
