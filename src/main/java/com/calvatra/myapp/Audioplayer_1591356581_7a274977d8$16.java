package com.calvatra.myapp;

/**
 * Download callback tied to one audio item; each result is passed to the outer player together
 * with that item.
 */
final class Audioplayer_1591356581_7a274977d8$16
    implements FetchTask.AudioCallback
{

  final AudioplayerActivity this$0;
  final AudioItem val$audioItem;

  @Override
  public final void onResult(AudioResult result)
  {
    this$0.handleAudioResult(val$audioItem, result);
  }

  @Override
  public final void onStatus(String message, int errorCode)
  {
    // Only codes -3 and -1 store the message on the player; any other code is dropped.
    if(errorCode == -3 || errorCode == -1)
      this$0.errorMessage = message;
  }

  Audioplayer_1591356581_7a274977d8$16(AudioplayerActivity paramAudioplayer_1591356581_7a274977d8, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer_1591356581_7a274977d8;
    val$audioItem = paramAudioItem;
  }
}
