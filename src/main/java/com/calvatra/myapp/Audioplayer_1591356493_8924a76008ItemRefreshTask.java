/*
 * Runnable bound to one activity and AudioItem that removes dialog 3, ends the track-info lookup
 * and calls prepareTrackInfoDialog, then writes the item's title and description into the
 * activity's track fields before updateTrackInfo, setting showingTrackInfo and showDialog(2).
 */
package com.calvatra.myapp;

/**
 * Fills in the track fields using only the item's title and path, leaving artist, album, genre and
 * comment empty, then shows dialog 2.
 */
final class Audioplayer_1591356493_8924a76008ItemRefreshTask implements Runnable {
  final AudioplayerActivity outer;
  final AudioItem item;

  Audioplayer_1591356493_8924a76008ItemRefreshTask(final AudioplayerActivity audioplayer, final AudioItem audioitem) {
    outer = audioplayer;
    item = audioitem;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.stopTrackInfoLookup();
    outer.prepareTrackInfoDialog();
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackGenre = "";
    outer.trackComment = "";
    outer.trackDescription = item.description;
    outer.updateTrackInfo();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
