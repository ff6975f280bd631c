/*
 * Removes dialog 3 from Audio243778 and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.widget.Toast;

final class TrackInfoErrorRunnable  implements Runnable {
	
	final Audio243778 audio;
	
	TrackInfoErrorRunnable(Audio243778 context) {
		this.audio = context;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast t = Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		t.show();
	}

}
