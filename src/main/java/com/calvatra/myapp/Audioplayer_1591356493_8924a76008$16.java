package com.calvatra.myapp;

/**
 * Passes each download result to handleTrackResult together with the item this listener was
 * created for.
 */
final class Audioplayer_1591356493_8924a76008$16 implements Downloader.ResultListener {
  final Audioplayer_1591356493_8924a76008 outer;
  final AudioItem item;

  Audioplayer_1591356493_8924a76008$16(final Audioplayer_1591356493_8924a76008 audioplayer, final AudioItem audioitem) {
    outer = audioplayer;
    item = audioitem;
  }

  @Override
  public final void onResult(TrackResult result) {
    Audioplayer_1591356493_8924a76008.handleTrackResult(outer, item, result);
  }

  @Override
  public final void onMessage(String s, int i) {
    // only these codes keep their message
    if (i == -3 || i == -1) {
      outer.errorMessage = s;
    }
  }
}
