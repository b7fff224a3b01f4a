/*
 * Runnable bound to one activity and AudioItem, given in the constructor and kept in the final
 * fields declared at the end, that shows dialog 2 for the item without track info: dialog 3 is
 * removed, the lookup ended, the fields written and updateTrackInfo called.
 */
package com.calvatra.myapp;

/**
 * Shows dialog 2 with only the item's title and location, all other fields blank. Unlike the
 * track-info listener, prepareTrackInfoDialog runs before the fields are set.
 */
final class Audioplayer_1591356533_f1c5cc7c96ItemRefreshTask implements Runnable {

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoLookup();
        this.outer.prepareTrackInfoDialog();
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        this.outer.updateTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }

    Audioplayer_1591356533_f1c5cc7c96ItemRefreshTask(AudioplayerActivity outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    final AudioplayerActivity outer; final AudioItem item;
}
