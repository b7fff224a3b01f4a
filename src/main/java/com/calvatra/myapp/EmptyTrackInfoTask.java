/*
 * Runnable that shows track info for an item using only the item's own title and description: it
 * closes dialog 3, ends the lookup, blanks artist, album, genre and comment, then shows dialog 2.
 */
package com.calvatra.myapp;

final class EmptyTrackInfoTask implements Runnable
{
    final AudioplayerActivity outer;
    final AudioItem item;

    EmptyTrackInfoTask(AudioplayerActivity outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.stopTrackInfoLookup();
        outer.prepareTrackInfoDialog();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";

        outer.trackGenre = "";

        outer.trackComment = "";

        outer.trackDescription = item.description;
        outer.updateTrackInfo();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
