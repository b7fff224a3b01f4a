/*
 * TrackInfoListener holding one activity and AudioItem. On callback it removes dialog 3, ends the
 * lookup, sets title and description from the item and artist, album and genre from the info, then
 * calls updateTrackInfo, sets showingTrackInfo, calls prepareTrackInfoDialog and shows dialog 2.
 */
package com.calvatra.myapp;

/**
 * Track-info callback for one audio item. It stores the item's title and details on the
 * player and replaces dialog 3 with dialog 2.
 */
final class Audioplayer_1591356581_7a274977d8ItemTrackInfoListener
    implements TrackInfoListener
{

  final AudioplayerActivity outer;
  final AudioItem audioItem;

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    outer.removeDialog(3);
    outer.stopTrackInfoLookup();
    outer.trackTitle = audioItem.title;
    // A null info sets the three info-based fields to empty strings, so no values carry over
    // from an earlier item. trackComment is always cleared.
    if(info != null)
    {
      outer.trackArtist = info.artist;
      outer.trackAlbum = info.album;
      outer.trackGenre = info.genre;
    } else
    {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackGenre = "";
    }
    outer.trackComment = "";
    outer.trackDescription = audioItem.description;
    // Called after all five track fields are written, before showingTrackInfo is set.
    outer.updateTrackInfo();
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }

  Audioplayer_1591356581_7a274977d8ItemTrackInfoListener(AudioplayerActivity outer, AudioItem audioItem)
  {
    this.outer = outer;
    this.audioItem = audioItem;
  }
}
