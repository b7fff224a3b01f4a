package com.calvatra.myapp;

/**
 * Fills in the track fields using only the item's title and path, leaving artist, album, genre and
 * comment empty, then shows dialog 2.
 */
final class Audioplayer_1591356493_8924a76008$18 implements Runnable {
  final Audioplayer_1591356493_8924a76008 outer;
  final AudioItem item;

  Audioplayer_1591356493_8924a76008$18(final Audioplayer_1591356493_8924a76008 audioplayer, final AudioItem audioitem) {
    outer = audioplayer;
    item = audioitem;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Audioplayer_1591356493_8924a76008.resetLoadingState(outer);
    Audioplayer_1591356493_8924a76008.refreshDisplay(outer);
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackGenre = "";
    outer.trackComment = "";
    outer.trackPath = item.path;
    Audioplayer_1591356493_8924a76008.applyTrackInfo(outer);
    outer.trackInfoRequested = true;
    outer.showDialog(2);
  }
}
