/*
 * Shows the track-info dialog for one item with only its title and description, and blanks the
 * artist, album, year and shoutcast fields. Here the dialog is refreshed before the fields are
 * filled, which is the reverse of the order in Audio203844$17.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class Audio203844$18
  implements Runnable
{
  final Audio203844 owner;
  final AudioItem item;

  Audio203844$18(Audio203844 paramAudio, AudioItem paramAudioItem)
  {
    this.owner = paramAudio;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.hideTrackInfoProgress();
    this.owner.refreshTrackInfoDialog();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.populateTrackInfo();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
