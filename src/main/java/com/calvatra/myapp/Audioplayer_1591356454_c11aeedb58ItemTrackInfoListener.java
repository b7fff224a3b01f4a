/*
 * TrackInfoListener bound to one activity and AudioItem. When info arrives it removes dialog 3,
 * ends the lookup, merges the item's title and description with the info's artist, album and genre
 * into the activity's track fields, then calls updateTrackInfo, sets showingTrackInfo, calls
 * prepareTrackInfoDialog and shows dialog 2, in that order.
 */
package com.calvatra.myapp;

/**
 * Fills the owner's track fields from the result, then removes dialog 3 and shows dialog 2.
 */
final class Audioplayer_1591356454_c11aeedb58ItemTrackInfoListener implements TrackInfoListener {
    final AudioplayerActivity owner;
    final AudioItem item;
    Audioplayer_1591356454_c11aeedb58ItemTrackInfoListener(final AudioplayerActivity owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        // Ends the lookup before any field is written, as the refresh task also does.
        owner.stopTrackInfoLookup();
        owner.trackTitle = item.title;
        // A null info clears artist, album and genre so values from an earlier track are not
        // shown.
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackGenre = info.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        // Always cleared, since this callback never supplies a comment.
        owner.trackComment = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
