/*
 * Runnable bound to one activity and AudioItem that shows dialog 2 without track info: it removes
 * dialog 3, ends the lookup, writes the item's title and description, empties artist, album, genre
 * and comment, calls updateTrackInfo and sets showingTrackInfo before showDialog(2).
 */
package com.calvatra.myapp;

/**
 * Shows the info dialog with only the item's URL and title; every other field is cleared.
 */
final class Audioplayer_1591356483_fa5bb5a07aItemRefreshTask implements Runnable {
    final AudioplayerActivity activity;

    final AudioItem item;

    Audioplayer_1591356483_fa5bb5a07aItemRefreshTask(AudioplayerActivity activity,
                                         AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    /**
     * @see Runnable#run()
     */
    @Override
    public final void run() {

        this.activity.removeDialog(3);

        this.activity.stopTrackInfoLookup();

        // prepareTrackInfoDialog runs here before the fields are set, while the track-info listener
        // calls it after.
        this.activity.prepareTrackInfoDialog();

        this.activity.trackTitle = item.title;

        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackGenre = "";
        this.activity.trackComment = "";

        this.activity.trackDescription = item.description;
        this.activity.updateTrackInfo();
        // Set after updateTrackInfo and before showDialog, the same order the track-info listener
        // uses.
        this.activity.showingTrackInfo = true;

        this.activity.showDialog(2);
    }
}
