/*
 * Runnable that removes dialog 3, stops the track-info lookup and prepares the dialog, then fills
 * the activity's track fields from the AudioItem alone, with artist, album, genre and comment
 * blank, sets showingTrackInfo and shows dialog 2.
 */
package com.calvatra.myapp;

final class AudioItemRefreshTask implements Runnable {

    final AudioplayerActivity activity;
    final AudioItem audioItem;

    AudioItemRefreshTask(AudioplayerActivity parent, AudioItem audioItem) {
        activity = parent;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();
        activity.prepareTrackInfoDialog();
        activity.trackTitle = audioItem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackDescription = audioItem.description;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
