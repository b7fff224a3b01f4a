/*
 * Runnable holding only the activity; run removes dialog 3 and shows the unable_to_get_track_info
 * string, with the activity as Context, while the track fields stay unchanged.
 */
package com.calvatra.myapp;

import android.widget.Toast;

/**
 * Failure path that closes dialog 3 and shows a long toast.
 */
final class Audioplayer_1591356581_7a274977d8ItemTrackInfoFailedTask
    implements Runnable
{

  final AudioplayerActivity outer;

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Audioplayer_1591356581_7a274977d8ItemTrackInfoFailedTask(AudioplayerActivity outer)
  {
    this.outer = outer;
  }
}
