package com.calvatra.myapp;

/**
 * Fallback when no track info is available: every info-based parameter is emptied, and only the
 * group id and goo parameter come from the item. Unlike the track-info callback, access$5500 runs
 * before the fields are set.
 */
final class Audioplayer_1591356581_7a274977d8$18
    implements Runnable
{

  final AudioplayerActivity this$0;
  final AudioItem val$audioItem;

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.stopTrackInfoLookup();
    this$0.prepareTrackInfoDialog();
    this$0.trackTitle = val$audioItem.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackComment = "";
    this$0.trackDescription = val$audioItem.description;
    this$0.updateTrackInfo();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }

  Audioplayer_1591356581_7a274977d8$18(AudioplayerActivity paramAudioplayer_1591356581_7a274977d8, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer_1591356581_7a274977d8;
    val$audioItem = paramAudioItem;
  }
}
