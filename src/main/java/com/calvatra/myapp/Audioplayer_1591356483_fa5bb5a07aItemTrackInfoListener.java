/*
 * TrackInfoListener bound to one activity and AudioItem that turns a lookup answer into dialog 2.
 * It removes dialog 3 and ends the lookup, then writes the track fields, taking title and
 * description from the item and artist, album and genre from the info, and finishes with
 * updateTrackInfo, the showingTrackInfo flag, prepareTrackInfoDialog and showDialog(2).
 */
package com.calvatra.myapp;

final class Audioplayer_1591356483_fa5bb5a07aItemTrackInfoListener implements TrackInfoListener {
    final AudioplayerActivity activity;

    final AudioItem item;

    Audioplayer_1591356483_fa5bb5a07aItemTrackInfoListener(AudioplayerActivity activity,
                                         AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);

        this.activity.stopTrackInfoLookup();

        // Local alias only; it refers to the same activity object as this.activity.
        final AudioplayerActivity player = this.activity;
        player.trackTitle = item.title;
        // A null info still shows the dialog, with artist, album and genre blanked rather than
        // left over from an earlier track.
        if (info != null) {
            player.trackArtist = info.artist;
            player.trackAlbum = info.album;
            player.trackGenre = info.genre;
        } else {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";
        }
        // The comment is always cleared, and the title comes from the item, not from info.
        player.trackComment = "";
        player.trackDescription = item.description;
        player.updateTrackInfo();
        player.showingTrackInfo = true;
        player.prepareTrackInfoDialog();
        player.showDialog(2);
    }
}
