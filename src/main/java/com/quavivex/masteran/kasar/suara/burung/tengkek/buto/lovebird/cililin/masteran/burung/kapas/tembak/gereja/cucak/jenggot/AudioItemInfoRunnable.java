/*
 * Shows the info dialog for one AudioItem using only its title and path, after removing dialog 3,
 * cancelling any info fetch and refreshing the controls.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class AudioItemInfoRunnable
  implements Runnable
{
// ------------------------------------- FIELDS ------------------------------------------------

  final AudioItem item;

  final Audio243696 audio;

// ---------------------------------------- CONSTRUCTORS ---------------------------------------

  AudioItemInfoRunnable(Audio243696 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

// -------------------------------------- METHODS - PUBLIC -------------------------------------

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio243696.cancelInfoFetch(audio);
    Audio243696.refreshControls(audio);
    audio.infoTitle = item.title;
    // Artist, album, genre and comment are cleared so values left by an earlier item never show.
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoGenre = "";
    audio.infoComment = "";
    audio.infoPath = item.path;

    // Prepared before showDialog(2), which then displays the fields set above.
    Audio243696.prepareInfoDialog(audio);

    audio.showingInfo = true;
    audio.showDialog(2);
  }
}
