package com.calvatra.myapp;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
   final Audioplayer_1591356521_13ad9b5f4c outer;

   TrackInfoFailedRunnable(Audioplayer_1591356521_13ad9b5f4c outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      // Only dismisses dialog 3 and shows a toast; no track fields are changed.
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
