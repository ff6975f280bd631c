/*
 * Callback for one item's info fetch: a fetched result is handed to the outer object with that
 * item, and status messages are kept only for codes -3 and -1.
 */
package com.quavivex.masteran.kasar.suara.burung.tengkek.buto.lovebird.cililin.masteran.burung.kapas.tembak.gereja.cucak.jenggot;

final class Audio203837$16 implements InfoFetchTask.Callback {
   final Audio203837 outer;

   final AudioItem item;

   Audio203837$16(Audio203837 audio, AudioItem item) {
      outer = audio;
      this.item = item;
   }

   @Override
   public final void onInfoFetched(StreamInfo info) {
      Audio203837.access$3100(outer, this.item, info);
   }

   @Override
   public final void onStatus(String message, int code) {
      // Codes -3 and -1 share one assignment; any other code is ignored and fetchErrorMessage
      // keeps its previous value.
      switch(code) {
      case -3:
      case -1:
         outer.fetchErrorMessage = message;
      default:
      }
   }
}
