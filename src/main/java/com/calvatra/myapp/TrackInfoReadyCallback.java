package com.calvatra.myapp;

final class TrackInfoReadyCallback implements TrackInfoListener {
    final AudioItem item;
    final AudioplayerActivity outer;

    TrackInfoReadyCallback(AudioplayerActivity outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.stopTrackInfoLookup();
        // trackTitle and trackDescription always come from the item passed in, whether or not trackInfo
        // arrived.
        this.outer.trackTitle = this.item.title;
        // A null trackInfo still completes the flow. Artist, album and genre are cleared to empty
        // strings so values from the previous item are not kept.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackGenre = trackInfo.genre;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        }

        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        this.outer.updateTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
