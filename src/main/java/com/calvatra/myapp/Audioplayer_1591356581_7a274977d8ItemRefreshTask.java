/*
 * Runnable holding one activity and AudioItem; run removes dialog 3, ends the track-info lookup,
 * calls prepareTrackInfoDialog, writes the item's title and description, calls updateTrackInfo,
 * sets showingTrackInfo and shows dialog 2.
 */
package com.calvatra.myapp;

/**
 * Fallback when no track info is available: every info-based field is emptied, and only the
 * title and description come from the item. Unlike the track-info callback, prepareTrackInfoDialog
 * runs before the fields are set.
 */
final class Audioplayer_1591356581_7a274977d8ItemRefreshTask
    implements Runnable
{

  final AudioplayerActivity outer;
  final AudioItem audioItem;

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.stopTrackInfoLookup();
    outer.prepareTrackInfoDialog();
    outer.trackTitle = audioItem.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackGenre = "";
    outer.trackComment = "";
    outer.trackDescription = audioItem.description;
    outer.updateTrackInfo();
    // Set just before showDialog, after updateTrackInfo.
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

  Audioplayer_1591356581_7a274977d8ItemRefreshTask(AudioplayerActivity outer, AudioItem audioItem)
  {
    this.outer = outer;
    this.audioItem = audioItem;
  }
}
