/*
 * Passes a fetch result for one AudioItem on to Audio243696.onTracksFetched together with the
 * audio object and item, and on failure stores the message in audio.fetchError for error codes -3
 * and -1 only.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class AudioItemFetchListener
  implements Fetcher.Listener
{
// ------------------------------------- FIELDS ------------------------------------------------

  final AudioItem item;

  final Audio243696 audio;

// ---------------------------------------- CONSTRUCTORS ---------------------------------------

  AudioItemFetchListener(Audio243696 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

// -------------------------------------- METHODS - PUBLIC -------------------------------------

  @Override
  public final void onTracksFetched(TrackResult tracks)
  {
    Audio243696.onTracksFetched(audio, item, tracks);
  }

  @Override
  public final void onError(String message, int errorCode)
  {
    // Any other code leaves fetchError holding whatever it held before.
    switch (errorCode)
    {
      case -3:
      case -1:
        audio.fetchError = message;
        break;
      default:
        break;
    }
  }
}
