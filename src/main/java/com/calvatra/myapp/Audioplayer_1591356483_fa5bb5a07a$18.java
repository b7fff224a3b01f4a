package com.calvatra.myapp;

/**
 * Shows the info dialog with only the item's URL and title; every other field is cleared.
 */
final class Audioplayer_1591356483_fa5bb5a07a$18 implements Runnable {
    final Audioplayer_1591356483_fa5bb5a07a activity;

    final AudioItem item;

    Audioplayer_1591356483_fa5bb5a07a$18(Audioplayer_1591356483_fa5bb5a07a audioplayer_1591356483_fa5bb5a07a,
                                         AudioItem audioItem) {
        this.activity = audioplayer_1591356483_fa5bb5a07a;
        this.item = audioItem;
    }

    /**
     * @see Runnable#run()
     */
    @Override
    public final void run() {

        this.activity.removeDialog(3);

        Audioplayer_1591356483_fa5bb5a07a.access$5300(this.activity);

        // access$5500 runs here before the fields are set, while $17 calls it after.
        Audioplayer_1591356483_fa5bb5a07a.access$5500(this.activity);

        this.activity.infoUrl = item.url;

        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";

        this.activity.infoTitle = item.title;
        Audioplayer_1591356483_fa5bb5a07a.access$5100(this.activity);
        this.activity.showingTrackInfo = true;

        this.activity.showDialog(2);
    }
}
