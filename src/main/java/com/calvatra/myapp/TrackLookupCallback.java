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
   public final void onStatus(String message, int code) {
      // Only these two failure codes store the message in errorMessage; other codes are
      // ignored.
      if (code == FetchTask.STATUS_READ_FAILED || code == FetchTask.STATUS_INVALID_SOURCE) {
         this.outer.errorMessage = message;
      }
   }
}
