/*
 * Listener that, when track info arrives, closes dialog 3 and fills the outer object's info fields
 * from the item and the returned info. It then marks them ready and shows dialog 2.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class Audio203837$17 implements TrackInfoListener {
   final Audio203837 outer;

   final AudioItem item;

   Audio203837$17(Audio203837 audio, AudioItem item) {
      outer = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      outer.removeDialog(3);
      Audio203837.access$5100(outer);
      outer.infoTitle = item.title;
      // A null info gives empty strings for artist, album and year rather than null; title and
      // description come from the item in both cases.
      if(info != null) {
         outer.infoArtist = info.artist;
         outer.infoAlbum = info.album;
         outer.infoYear = info.year;
      } else {
         outer.infoArtist = "";
         outer.infoAlbum = "";
         outer.infoYear = "";
      }

      outer.infoComment = "";
      outer.infoDescription = item.description;
      Audio203837.access$4900(outer);
      outer.trackInfoReady = true;
      Audio203837.access$5300(outer);
      outer.showDialog(2);
   }
}
