/*
 * FetchTask.AudioCallback bound to one activity and AudioItem: onResult hands results on, and
 * onStatus writes the message into the activity's errorMessage only for STATUS_READ_FAILED and
 * STATUS_INVALID_SOURCE, so any other code leaves the previous message in place.
 */
package com.calvatra.myapp;

/**
 * Passes each download result to handleAudioResult together with the item this listener was
 * created for.
 */
final class Audioplayer_1591356493_8924a76008ItemResultListener implements FetchTask.AudioCallback {
  final AudioplayerActivity outer;
  final AudioItem item;

  Audioplayer_1591356493_8924a76008ItemResultListener(final AudioplayerActivity audioplayer, final AudioItem audioitem) {
    outer = audioplayer;
    item = audioitem;
  }

  @Override
  public final void onResult(AudioResult result) {
    outer.handleAudioResult(item, result);
  }

  @Override
  public final void onStatus(String message, int code) {
    // only these codes keep their message
    if (code == FetchTask.STATUS_READ_FAILED || code == FetchTask.STATUS_INVALID_SOURCE) {
      outer.errorMessage = message;
    }
  }
}
