/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using audio as
 * the Context.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
// ------------------------------------- FIELDS ------------------------------------------------

  final Audio243696 audio;

// ---------------------------------------- CONSTRUCTORS ---------------------------------------

  TrackInfoErrorRunnable(Audio243696 audio)
  {
    this.audio = audio;
  }

// -------------------------------------- METHODS - PUBLIC -------------------------------------

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    // Toast.show needs a thread with a Looper, so this must run on one such as the main thread.
    Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
