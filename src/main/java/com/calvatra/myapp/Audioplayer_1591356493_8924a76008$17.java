package com.calvatra.myapp;

final class Audioplayer_1591356493_8924a76008$17 implements TrackInfoListener {
  final Audioplayer_1591356493_8924a76008 outer;
  final AudioItem item;

  Audioplayer_1591356493_8924a76008$17(final Audioplayer_1591356493_8924a76008 audioplayer, final AudioItem audioitem) {
    outer = audioplayer;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    outer.removeDialog(3);
    Audioplayer_1591356493_8924a76008.resetLoadingState(outer);
    outer.trackTitle = item.title;
    if (trackinfo != null) {
      outer.trackArtist = trackinfo.artist;
      outer.trackAlbum = trackinfo.album;
      outer.trackGenre = trackinfo.genre;
    } else {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackGenre = "";
    }
    outer.trackComment = "";
    outer.trackPath = item.path;
    Audioplayer_1591356493_8924a76008.applyTrackInfo(outer);
    // Set only after applyTrackInfo has used the new fields.
    outer.trackInfoRequested = true;
    Audioplayer_1591356493_8924a76008.refreshDisplay(outer);
    outer.showDialog(2);
  }
}
