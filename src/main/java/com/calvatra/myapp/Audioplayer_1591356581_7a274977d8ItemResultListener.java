/*
 * FetchTask.AudioCallback holding one activity and AudioItem; onResult forwards each result with
 * that item to handleAudioResult and onStatus writes the message to errorMessage for
 * STATUS_READ_FAILED or STATUS_INVALID_SOURCE only, leaving any earlier message in place for other
 * codes.
 */
package com.calvatra.myapp;

/**
 * Download callback tied to one audio item; each result is passed to the outer player together
 * with that item.
 */
final class Audioplayer_1591356581_7a274977d8ItemResultListener
    implements FetchTask.AudioCallback
{

  final AudioplayerActivity outer;
  final AudioItem audioItem;

  @Override
  public final void onResult(AudioResult result)
  {
    outer.handleAudioResult(audioItem, result);
  }

  @Override
  public final void onStatus(String message, int errorCode)
  {
    // Only these two codes store the message on the player; any other code is dropped.
    if(errorCode == FetchTask.STATUS_READ_FAILED || errorCode == FetchTask.STATUS_INVALID_SOURCE)
      outer.errorMessage = message;
  }

  Audioplayer_1591356581_7a274977d8ItemResultListener(AudioplayerActivity outer, AudioItem audioItem)
  {
    this.outer = outer;
    this.audioItem = audioItem;
  }
}
