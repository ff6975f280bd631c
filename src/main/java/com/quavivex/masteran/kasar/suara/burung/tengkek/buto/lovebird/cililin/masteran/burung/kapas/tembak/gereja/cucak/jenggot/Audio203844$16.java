/*
 * Callback for a track fetch tied to one item: a result opens the owner's track-info dialog for
 * that item. An error with code -3 or -1 stores its text in the owner's lastBadHtml, and any other
 * code is ignored.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class Audio203844$16
  implements Fetcher.Listener
{
  final Audio203844 owner;
  final AudioItem item;

  Audio203844$16(Audio203844 paramAudio, AudioItem paramAudioItem)
  {
    this.owner = paramAudio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackResult paramString)
  {
    this.owner.showTrackInfoDialog(this.item, paramString);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    switch (paramInt)
    {
    default:
      break;
    case -3:
    case -1:
      this.owner.lastBadHtml = paramString;
    }
  }
}
