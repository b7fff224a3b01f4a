package com.calvatra.myapp;

/**
 * Shows dialog 2 with only the item's title and location, all other fields blank. Unlike the
 * track-info listener, access$5500 runs before the fields are set.
 */
final class Audioplayer_1591356533_f1c5cc7c96$18 implements Runnable {

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audioplayer_1591356533_f1c5cc7c96.access$5300(this.outer);
        Audioplayer_1591356533_f1c5cc7c96.access$5500(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoGenre = "";
        this.outer.infoLocation = this.item.location;
        Audioplayer_1591356533_f1c5cc7c96.access$5100(this.outer);
        this.outer.trackInfoShown = true;
        this.outer.showDialog(2);
    }

    Audioplayer_1591356533_f1c5cc7c96$18(Audioplayer_1591356533_f1c5cc7c96 audioplayer_1591356533_f1c5cc7c, AudioItem audioItem) {
        this.outer = audioplayer_1591356533_f1c5cc7c;
        this.item = audioItem;
    }

    final Audioplayer_1591356533_f1c5cc7c96 outer; final AudioItem item;
}
