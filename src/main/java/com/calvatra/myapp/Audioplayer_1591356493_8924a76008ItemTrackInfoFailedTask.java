/*
 * Runnable for the failed track-info path that removes dialog 3 and shows a long toast, using the
 * activity as Context; the track fields and showingTrackInfo stay unchanged.
 */
package com.calvatra.myapp;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that the track info could not be fetched.
 */
final class Audioplayer_1591356493_8924a76008ItemTrackInfoFailedTask implements Runnable {
  final AudioplayerActivity outer;

  Audioplayer_1591356493_8924a76008ItemTrackInfoFailedTask(final AudioplayerActivity audioplayer) {
    outer = audioplayer;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
