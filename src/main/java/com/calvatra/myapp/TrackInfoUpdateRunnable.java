package com.calvatra.myapp;

/**
 * Same steps as TrackInfoReadyCallback without track info: the text fields are always blanked, and
 * prepareTrackInfoDialog runs before they are set.
 */
final class TrackInfoUpdateRunnable implements Runnable {
   final AudioItem item;
   final AudioplayerActivity outer;

   TrackInfoUpdateRunnable(AudioplayerActivity outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.stopTrackInfoLookup();
      this.outer.prepareTrackInfoDialog();
      this.outer.trackTitle = this.item.title;
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackGenre = "";
      this.outer.trackComment = "";
      this.outer.trackDescription = this.item.description;
      this.outer.updateTrackInfo();
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
