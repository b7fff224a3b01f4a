package com.calvatra.myapp;

/**
 * Fills the activity's track-detail fields for one item and shows dialog 2 after closing dialog 3.
 */
final class AudioItemTrackInfoListener implements
        TrackInfoListener {

    final Audioplayer_1591356506_84576775d8 activity;
    final AudioItem audioItem;

    AudioItemTrackInfoListener(Audioplayer_1591356506_84576775d8 parent,
                                     AudioItem audioItem) {
        activity = parent;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackDetails(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audioplayer_1591356506_84576775d8.resetTrackDetails(activity);
        activity.trackTitle = audioItem.title;
        // A null trackInfo clears artist, album and year, so values from the previous track never
        // carry over.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackYear = trackInfo.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // The comment field is always cleared, whatever the info holds.
        activity.trackComment = "";
        activity.trackLocation = audioItem.location;
        Audioplayer_1591356506_84576775d8.updateTrackDetails(activity);
        activity.trackInfoShown = true;
        Audioplayer_1591356506_84576775d8.refreshTrackView(activity);
        // The dialog is shown only after every field has been assigned and trackInfoShown is set.
        activity.showDialog(2);
    }
}
