/*
 * TrackInfoListener holding one activity and AudioItem. On callback it removes dialog 3 and ends
 * the lookup, sets trackTitle and trackDescription from the item and trackArtist, trackAlbum and
 * trackGenre from the info or as empty strings, always empties trackComment, then calls
 * updateTrackInfo, sets showingTrackInfo, calls prepareTrackInfoDialog and shows dialog 2.
 */
package com.calvatra.myapp;

/**
 * Fills the info fields once track info arrives, then replaces dialog 3 with dialog 2.
 */
final class Audioplayer_1591356533_f1c5cc7c96ItemTrackInfoListener implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        // Ends the lookup before any field is written.
        this.outer.stopTrackInfoLookup();
        this.outer.trackTitle = this.item.title;
        // A null trackInfo blanks artist, album and year, leaving only title and location.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }
        // Genre is always cleared, whatever trackInfo holds.
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        // Runs after all five text fields are written.
        this.outer.updateTrackInfo();
        // Set before showDialog so the flag is already true when the dialog is created.
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }

    Audioplayer_1591356533_f1c5cc7c96ItemTrackInfoListener(AudioplayerActivity outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    final AudioplayerActivity outer; final AudioItem item;
}
