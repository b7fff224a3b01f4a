/*
 * Runnable bound to one activity and AudioItem; run removes dialog 3, ends the track-info lookup,
 * calls prepareTrackInfoDialog, writes the item's title and description with empty artist, album,
 * genre and comment, calls updateTrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package com.calvatra.myapp;

final class Audioplayer_1591356572_b37cb8e206ItemRefreshTask implements Runnable {
    final AudioplayerActivity player;
    final AudioItem item;

    Audioplayer_1591356572_b37cb8e206ItemRefreshTask(final AudioplayerActivity player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same reset as the track-info listener, except that no metadata is available, so every
        // text field except the title is empty.
        player.removeDialog(3);
        player.stopTrackInfoLookup();
        player.prepareTrackInfoDialog();
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackDescription = item.description;
        player.updateTrackInfo();
        player.showingTrackInfo = true;
        player.showDialog(2);
    }
}
