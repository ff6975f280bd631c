/*
 * Keeps the Audio243689 instance it acts on, so this reaction to a failed lookup can be handed
 * around and run later as a plain Runnable.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.widget.Toast;

final class NoItemRunnable implements Runnable
{
	final Audio243689 audio;
	
	NoItemRunnable(final Audio243689 audio)
	{
		super();
		this.audio = audio;
	}
	
	@Override
    public final void run()
    {
        // Closes dialog 3 and tells the user, with a long toast, that track info could not be
        // fetched.
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
