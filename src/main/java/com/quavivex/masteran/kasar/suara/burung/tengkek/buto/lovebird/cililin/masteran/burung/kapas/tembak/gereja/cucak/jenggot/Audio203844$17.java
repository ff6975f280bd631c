/*
 * Shows track info for one item: it removes one owner dialog and hides the progress indicator,
 * then fills the owner's fields from the item and the info. When the info is null, artist, album
 * and year are set to empty strings. It then rebuilds the fields and shows dialog 2.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class Audio203844$17
  implements TrackInfoListener
{
  final Audio203844 owner;
  final AudioItem item;

  Audio203844$17(Audio203844 paramAudio, AudioItem paramAudioItem)
  {
    this.owner = paramAudio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.hideTrackInfoProgress();
    this.owner.trackInfoTitle = this.item.title;
    if (paramTrackInfo != null)
    {
      this.owner.trackInfoArtist = paramTrackInfo.artist;
      this.owner.trackInfoAlbum = paramTrackInfo.album;
      this.owner.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // The shoutcast field is blanked on both paths, so a value from an earlier item never carries
    // over.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.populateTrackInfo();
    this.owner.showingTrackInfo = true;
    this.owner.refreshTrackInfoDialog();
    this.owner.showDialog(2);
  }
}
