package com.calvatra.myapp;

final class TrackLookupCallback implements FetchTask.AudioCallback {
   final AudioItem item;
   final Audioplayer_1591356521_13ad9b5f4c outer;

   TrackLookupCallback(Audioplayer_1591356521_13ad9b5f4c outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onAudioResult(AudioResult audioresult) {
      Audioplayer_1591356521_13ad9b5f4c.access$3300(this.outer, this.item, audioresult);
   }

   @Override
   public final void onFailure(String s, int i) {
      // Only failure codes -3 and -1 store the message in lastLookupError; other codes are
      // ignored.
      if (i == -3 || i == -1) {
         this.outer.lastLookupError = s;
      }
   }
}
