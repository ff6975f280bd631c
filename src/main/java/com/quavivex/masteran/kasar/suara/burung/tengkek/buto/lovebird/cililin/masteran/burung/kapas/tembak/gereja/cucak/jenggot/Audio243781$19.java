/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using audio as
 * the toast's context.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.widget.Toast;

final class Audio243781$19 implements Runnable {
	
	final Audio243781 audio;
	
	Audio243781$19(Audio243781 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
