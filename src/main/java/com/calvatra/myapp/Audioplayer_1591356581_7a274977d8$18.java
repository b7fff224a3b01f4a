package com.calvatra.myapp;

/**
 * Fallback when no track info is available: every info-based parameter is emptied, and only the
 * group id and goo parameter come from the item. Unlike the track-info callback, access$5500 runs
 * before the fields are set.
 */
final class Audioplayer_1591356581_7a274977d8$18
    implements Runnable
{

  final Audioplayer_1591356581_7a274977d8 this$0;
  final AudioItem val$audioItem;

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audioplayer_1591356581_7a274977d8.access$5300(this$0);
    Audioplayer_1591356581_7a274977d8.access$5500(this$0);
    this$0.upsCurrentGroupId = val$audioItem.groupId;
    this$0.upsCurrentKpsParam = "";
    this$0.upsCurrentEntNumParam = "";
    this$0.upsCurrentRefreshParam = "";
    this$0.upsCurrentFbodParam = "";
    this$0.upsCurrentGooParam = val$audioItem.gooParam;
    Audioplayer_1591356581_7a274977d8.access$5100(this$0);
    this$0.StopListener = true;
    this$0.showDialog(2);
  }

  Audioplayer_1591356581_7a274977d8$18(Audioplayer_1591356581_7a274977d8 paramAudioplayer_1591356581_7a274977d8, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer_1591356581_7a274977d8;
    val$audioItem = paramAudioItem;
  }
}
