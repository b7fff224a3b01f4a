package com.calvatra.myapp;

import android.widget.Toast;

/**
 * Failure path that closes dialog 3 and shows a toast; a duration of 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1591356581_7a274977d8$19
    implements Runnable
{

  final AudioplayerActivity outer;

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }

  Audioplayer_1591356581_7a274977d8$19(AudioplayerActivity outer)
  {
    this.outer = outer;
  }
}
