package com.calvatra.myapp;

import android.widget.Toast;

/**
 * Failure path that closes dialog 3 and shows a toast; a duration of 1 is Toast.LENGTH_LONG.
 */
final class Audioplayer_1591356581_7a274977d8$19
    implements Runnable
{

  final AudioplayerActivity this$0;

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }

  Audioplayer_1591356581_7a274977d8$19(AudioplayerActivity paramAudioplayer_1591356581_7a274977d8)
  {
    this$0 = paramAudioplayer_1591356581_7a274977d8;
  }
}
