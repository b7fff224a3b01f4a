/*
 * Runnable bound to one activity and one AudioItem; run removes dialog 3, ends the track-info
 * lookup, writes the item's title and description into the activity's shared track fields, calls
 * updateTrackInfo and shows dialog 2.
 */
package com.calvatra.myapp;

/**
 * Shows the track details with only title and path. Every other field is cleared so nothing from
 * an earlier track remains.
 */
final class Audioplayer_1591356454_c11aeedb58ItemRefreshTask implements Runnable {
    final AudioplayerActivity owner;
    final AudioItem item;
    Audioplayer_1591356454_c11aeedb58ItemRefreshTask(final AudioplayerActivity owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        // Called before any field below is assigned, the reverse of the track-info listener's
        // order.
        owner.prepareTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        owner.updateTrackInfo();
        // All fields are filled before the flag is set and dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
