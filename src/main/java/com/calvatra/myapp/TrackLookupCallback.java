package com.calvatra.myapp;

final class TrackLookupCallback implements FetchTask.AudioCallback {
   final AudioItem item;
   final AudioplayerActivity outer;

   TrackLookupCallback(AudioplayerActivity outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onResult(AudioResult audioresult) {
      this.outer.handleAudioResult(this.item, audioresult);
   }

   @Override
   public final void onStatus(String s, int i) {
      // Only failure codes -3 and -1 store the message in errorMessage; other codes are
      // ignored.
      if (i == -3 || i == -1) {
         this.outer.errorMessage = s;
      }
   }
}
