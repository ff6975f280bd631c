/*
 * Removes one of the owner's dialogs, then shows a toast with the unable_to_get_track_info
 * message, using the owner as the context.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

import android.widget.Toast;

final class Audio203844$19
  implements Runnable
{
  final Audio203844 owner;

  Audio203844$19(Audio203844 paramAudio)
  {
    this.owner = paramAudio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
