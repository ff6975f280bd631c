package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.widget.Toast;

/**
 * Closes the progress dialog and tells the user the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio203836 owner;

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast. The track info fields are left untouched.
		owner.removeDialog (3);
        Toast.makeText (owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	/**
	 *
	 * @param audio203836
	 */
	TrackInfoErrorRunnable (Audio203836 audio203836) {
		owner = audio203836;
	}
}
