/*
 * TrackInfoListener bound to one activity and AudioItem: on callback it removes dialog 3, ends the
 * lookup, writes the item's title and description and the info's artist, album and genre into the
 * activity, then runs updateTrackInfo, prepareTrackInfoDialog and showDialog(2).
 */
package com.calvatra.myapp;

final class Audioplayer_1591356493_8924a76008ItemTrackInfoListener implements TrackInfoListener {
  final AudioplayerActivity outer;
  final AudioItem item;

  Audioplayer_1591356493_8924a76008ItemTrackInfoListener(final AudioplayerActivity audioplayer, final AudioItem audioitem) {
    outer = audioplayer;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    outer.removeDialog(3);
    outer.stopTrackInfoLookup();
    outer.trackTitle = item.title;
    // A null trackinfo leaves those three fields as empty strings instead.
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
    outer.trackDescription = item.description;
    outer.updateTrackInfo();
    // Set only after updateTrackInfo has used the new fields.
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
