package com.calvatra.myapp;

final class TrackInfoReadyCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1591356521_13ad9b5f4c outer;

    TrackInfoReadyCallback(Audioplayer_1591356521_13ad9b5f4c outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audioplayer_1591356521_13ad9b5f4c.access$5300(this.outer);
        // itemKey and itemType always come from the item passed in, whether or not trackInfo
        // arrived.
        this.outer.itemKey = this.item.key;
        // A null trackInfo still completes the flow. Title, artist and album are cleared to empty
        // strings so values from the previous item are not kept.
        if (trackInfo != null) {
            this.outer.trackTitle = trackInfo.title;
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
        } else {
            this.outer.trackTitle = "";
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
        }

        this.outer.trackExtra = "";
        this.outer.itemType = this.item.type;
        Audioplayer_1591356521_13ad9b5f4c.access$5100(this.outer);
        this.outer.infoLoaded = true;
        Audioplayer_1591356521_13ad9b5f4c.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
