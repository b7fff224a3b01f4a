package com.calvatra.myapp;

/**
 * Fills the info fields once track info arrives, then replaces dialog 3 with dialog 2.
 */
final class Audioplayer_1591356533_f1c5cc7c96$17 implements TrackInfoListener {

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audioplayer_1591356533_f1c5cc7c96.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null trackInfo blanks artist, album and year, leaving only title and location.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        // Genre is always cleared, whatever trackInfo holds.
        this.outer.infoGenre = "";
        this.outer.infoLocation = this.item.location;
        Audioplayer_1591356533_f1c5cc7c96.access$5100(this.outer);
        // Set before showDialog so the flag is already true when the dialog is created.
        this.outer.trackInfoShown = true;
        Audioplayer_1591356533_f1c5cc7c96.access$5500(this.outer);
        this.outer.showDialog(2);
    }

    Audioplayer_1591356533_f1c5cc7c96$17(Audioplayer_1591356533_f1c5cc7c96 audioplayer_1591356533_f1c5cc7c, AudioItem audioItem) {
        this.outer = audioplayer_1591356533_f1c5cc7c;
        this.item = audioItem;
    }

    final Audioplayer_1591356533_f1c5cc7c96 outer; final AudioItem item;
}
