package com.calvatra.myapp;

/**
 * Shows the item's title and location with every other detail cleared. Unlike
 * AudioItemTrackInfoListener, it calls refreshTrackView before the fields are reassigned.
 */
final class AudioItemRefreshTask implements Runnable {

    final Audioplayer_1591356506_84576775d8 activity;
    final AudioItem audioItem;

    AudioItemRefreshTask(Audioplayer_1591356506_84576775d8 parent, AudioItem audioItem) {
        activity = parent;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1591356506_84576775d8.resetTrackDetails(activity);
        Audioplayer_1591356506_84576775d8.refreshTrackView(activity);
        activity.trackTitle = audioItem.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackLocation = audioItem.location;
        Audioplayer_1591356506_84576775d8.updateTrackDetails(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
