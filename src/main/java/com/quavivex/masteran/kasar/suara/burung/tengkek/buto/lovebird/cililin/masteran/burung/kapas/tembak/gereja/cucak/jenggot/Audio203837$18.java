/*
 * Runnable that fills the outer object's info fields from the item alone, with artist, album, year
 * and comment empty. It then marks them ready and shows dialog 2.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class Audio203837$18 implements Runnable {
   final Audio203837 outer;

   final AudioItem item;

   Audio203837$18(Audio203837 audio, AudioItem item) {
      outer = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      outer.removeDialog(3);
      Audio203837.access$5100(outer);
      // Here access$5300 runs before the fields are set, whereas the track-info listener calls it
      // after access$4900.
      Audio203837.access$5300(outer);
      outer.infoTitle = item.title;
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
      outer.infoComment = "";
      outer.infoDescription = item.description;
      Audio203837.access$4900(outer);
      outer.trackInfoReady = true;
      outer.showDialog(2);
   }
}
