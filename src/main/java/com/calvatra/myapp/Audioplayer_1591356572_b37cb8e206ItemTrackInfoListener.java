/*
 * TrackInfoListener bound to one activity and AudioItem. On callback it removes dialog 3, ends the
 * lookup, sets title and description from the item and artist, album and genre from the info,
 * empties the comment, then calls updateTrackInfo, sets showingTrackInfo, calls
 * prepareTrackInfoDialog and shows dialog 2.
 */
package com.calvatra.myapp;

final class Audioplayer_1591356572_b37cb8e206ItemTrackInfoListener implements TrackInfoListener {
    final AudioplayerActivity player;
    final AudioItem item;

    Audioplayer_1591356572_b37cb8e206ItemTrackInfoListener(final AudioplayerActivity player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackinfo) {
        // Dialog 3 is dismissed before the track state is reset. Dialog 2 opens only after every
        // field is filled.
        player.removeDialog(3);
        player.stopTrackInfoLookup();
        player.trackTitle = item.title;
        // Without track info, artist, album and genre become empty strings rather than null, so
        // the dialog always has text.
        if(trackinfo != null) {
            player.trackArtist = trackinfo.artist;
            player.trackAlbum = trackinfo.album;
            player.trackGenre = trackinfo.genre;
        }
        else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";
        }
        // Emptied on both branches; neither the item nor the info supplies a comment here.
        player.trackComment = "";
        player.trackDescription = item.description;
        player.updateTrackInfo();
        player.showingTrackInfo = true;
        player.prepareTrackInfoDialog();
        player.showDialog(2);
    }
}
