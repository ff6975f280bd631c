/*
 * Receives TrackInfo for one AudioItem and shows it in dialog 2: artist, album and genre come from
 * the info, or are blank when info is null, while title and path come from the item and the
 * comment is always blank.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class AudioItemTrackInfoListener
  implements TrackInfoListener
{
// ------------------------------------- FIELDS ------------------------------------------------

  final AudioItem item;

  final Audio243696 audio;

// ---------------------------------------- CONSTRUCTORS ---------------------------------------

  AudioItemTrackInfoListener(Audio243696 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

// -------------------------------------- METHODS - PUBLIC -------------------------------------


  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is removed and the pending info fetch cancelled before the fields are overwritten.
    audio.removeDialog(3);
    Audio243696.cancelInfoFetch(audio);
    audio.infoTitle = item.title;
    if (info != null)
    {
      audio.infoArtist = info.artist;
      audio.infoAlbum = info.album;
      audio.infoGenre = info.genre;
    }
    else
    {
      audio.infoArtist = "";
      audio.infoAlbum = "";
      audio.infoGenre = "";
    }
    audio.infoComment = "";
    audio.infoPath = item.path;

    Audio243696.prepareInfoDialog(audio);

    audio.showingInfo = true;

    // Here controls are refreshed after showingInfo is set, so refreshControls sees it as true.
    Audio243696.refreshControls(audio);

    audio.showDialog(2);
  }

}
