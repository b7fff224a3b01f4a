/*
 * Shows a looked-up track info result for one item: closes dialog 3, ends the lookup, fills and
 * refreshes the activity's track fields, then shows dialog 2.
 */
package com.calvatra.myapp;

final class TrackInfoCallback implements TrackInfoListener
{
    final AudioplayerActivity outer;
    final AudioItem item;

    TrackInfoCallback(AudioplayerActivity outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.stopTrackInfoLookup();
        outer.trackTitle = item.title;

        // A null result still reaches the dialog, with artist, album and genre left blank.
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackGenre = trackinfo.genre;
        }
        else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";

            outer.trackGenre = "";
        }

        outer.trackComment = "";

        outer.trackDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;

        // The dialog is prepared after the fields are filled here, whereas EmptyTrackInfoTask
        // prepares it before setting them.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
