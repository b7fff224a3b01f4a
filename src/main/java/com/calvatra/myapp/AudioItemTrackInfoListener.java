/*
 * Callback for a track-info lookup on one AudioItem: it removes dialog 3 and stops the lookup,
 * then takes title and description from the item and artist, album and genre from the TrackInfo,
 * clears the comment, refreshes the activity and shows dialog 2.
 */
package com.calvatra.myapp;

final class AudioItemTrackInfoListener implements
        TrackInfoListener {

    final AudioplayerActivity activity;
    final AudioItem audioItem;

    AudioItemTrackInfoListener(AudioplayerActivity parent,
                                     AudioItem audioItem) {
        activity = parent;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.stopTrackInfoLookup();
        activity.trackTitle = audioItem.title;
        // A null result still opens the dialog, with the lookup fields left blank.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackDescription = audioItem.description;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        // The dialog is shown only after every field has been assigned and showingTrackInfo is set.
        activity.showDialog(2);
    }
}
