package com.calvatra.myapp;

/**
 * Track-info callback for one audio item. It stores the item's group id and parameters on the
 * player and replaces dialog 3 with dialog 2.
 */
final class Audioplayer_1591356581_7a274977d8$17
    implements TrackInfoListener
{

  final AudioplayerActivity this$0;
  final AudioItem val$audioItem;

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this$0.removeDialog(3);
    this$0.stopTrackInfoLookup();
    this$0.trackTitle = val$audioItem.title;
    // A null info sets the three info-based parameters to empty strings, so no values carry over
    // from an earlier item. The fbod parameter is always cleared.
    if(info != null)
    {
      this$0.trackArtist = info.artist;
      this$0.trackAlbum = info.album;
      this$0.trackGenre = info.genre;
    } else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    }
    this$0.trackComment = "";
    this$0.trackDescription = val$audioItem.description;
    this$0.updateTrackInfo();
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }

  Audioplayer_1591356581_7a274977d8$17(AudioplayerActivity paramAudioplayer_1591356581_7a274977d8, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer_1591356581_7a274977d8;
    val$audioItem = paramAudioItem;
  }
}
