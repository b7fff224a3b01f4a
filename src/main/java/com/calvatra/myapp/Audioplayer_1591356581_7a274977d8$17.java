package com.calvatra.myapp;

/**
 * Track-info callback for one audio item. It stores the item's group id and parameters on the
 * player and replaces dialog 3 with dialog 2.
 */
final class Audioplayer_1591356581_7a274977d8$17
    implements TrackInfoListener
{

  final Audioplayer_1591356581_7a274977d8 this$0;
  final AudioItem val$audioItem;

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this$0.removeDialog(3);
    Audioplayer_1591356581_7a274977d8.access$5300(this$0);
    this$0.upsCurrentGroupId = val$audioItem.groupId;
    // A null info sets the three info-based parameters to empty strings, so no values carry over
    // from an earlier item. The fbod parameter is always cleared.
    if(info != null)
    {
      this$0.upsCurrentKpsParam = info.kpsParam;
      this$0.upsCurrentEntNumParam = info.entNumParam;
      this$0.upsCurrentRefreshParam = info.refreshParam;
    } else
    {
      this$0.upsCurrentKpsParam = "";
      this$0.upsCurrentEntNumParam = "";
      this$0.upsCurrentRefreshParam = "";
    }
    this$0.upsCurrentFbodParam = "";
    this$0.upsCurrentGooParam = val$audioItem.gooParam;
    Audioplayer_1591356581_7a274977d8.access$5100(this$0);
    this$0.StopListener = true;
    Audioplayer_1591356581_7a274977d8.access$5500(this$0);
    this$0.showDialog(2);
  }

  Audioplayer_1591356581_7a274977d8$17(Audioplayer_1591356581_7a274977d8 paramAudioplayer_1591356581_7a274977d8, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer_1591356581_7a274977d8;
    val$audioItem = paramAudioItem;
  }
}
