package com.calvatra.myapp;

final class Audioplayer_1591356483_fa5bb5a07a$17 implements TrackInfoCallback {
    final Audioplayer_1591356483_fa5bb5a07a activity;

    final AudioItem item;

    Audioplayer_1591356483_fa5bb5a07a$17(Audioplayer_1591356483_fa5bb5a07a audioplayer_1591356483_fa5bb5a07a,
                                         AudioItem audioItem) {
        this.activity = audioplayer_1591356483_fa5bb5a07a;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);

        Audioplayer_1591356483_fa5bb5a07a.access$5300(this.activity);

        final Audioplayer_1591356483_fa5bb5a07a player = this.activity;
        player.infoUrl = item.url;
        // A null info still shows the dialog, with artist, album and genre blanked rather than
        // left over from an earlier track.
        if (info != null) {
            player.infoArtist = info.artist;
            player.infoAlbum = info.album;
            player.infoGenre = info.genre;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        // The comment is always cleared, and the title comes from the item, not from info.
        player.infoComment = "";
        player.infoTitle = item.title;
        Audioplayer_1591356483_fa5bb5a07a.access$5100(player);
        player.showingTrackInfo = true;
        Audioplayer_1591356483_fa5bb5a07a.access$5500(player);
        player.showDialog(2);
    }
}
