package com.calvatra.myapp;

/**
 * Download callback tied to one audio item; each result is passed to the outer player together
 * with that item.
 */
final class Audioplayer_1591356581_7a274977d8$16
    implements Downloader.ResultListener
{

  final Audioplayer_1591356581_7a274977d8 this$0;
  final AudioItem val$audioItem;

  @Override
  public final void onResult(TrackResult result)
  {
    Audioplayer_1591356581_7a274977d8.access$3300(this$0, val$audioItem, result);
  }

  @Override
  public final void onError(String message, int errorCode)
  {
    // Only codes -3 and -1 store the message on the player; any other code is dropped.
    if(errorCode == -3 || errorCode == -1)
      this$0.downloadErrorMessage = message;
  }

  Audioplayer_1591356581_7a274977d8$16(Audioplayer_1591356581_7a274977d8 paramAudioplayer_1591356581_7a274977d8, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer_1591356581_7a274977d8;
    val$audioItem = paramAudioItem;
  }
}
