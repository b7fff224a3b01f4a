package com.calvatra.myapp;

/**
 * Same steps as TrackInfoReadyCallback without track info: the text fields are always blanked, and
 * access$5500 runs before they are set.
 */
final class TrackInfoUpdateRunnable implements Runnable {
   final AudioItem item;
   final Audioplayer_1591356521_13ad9b5f4c outer;

   TrackInfoUpdateRunnable(Audioplayer_1591356521_13ad9b5f4c outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audioplayer_1591356521_13ad9b5f4c.access$5300(this.outer);
      Audioplayer_1591356521_13ad9b5f4c.access$5500(this.outer);
      this.outer.itemKey = this.item.key;
      this.outer.trackTitle = "";
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackExtra = "";
      this.outer.itemType = this.item.type;
      Audioplayer_1591356521_13ad9b5f4c.access$5100(this.outer);
      this.outer.infoLoaded = true;
      this.outer.showDialog(2);
   }
}
