/*
 * Runnable that removes the activity's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.calvatra.myapp;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
   final AudioplayerActivity outer;

   TrackInfoFailedRunnable(AudioplayerActivity outer) {
      this.outer = outer;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
