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
      // Only these two failure codes store the message in errorMessage; other codes are
      // ignored.
      if (i == FetchTask.STATUS_READ_FAILED || i == FetchTask.STATUS_INVALID_SOURCE) {
         this.outer.errorMessage = s;
      }
   }
}
