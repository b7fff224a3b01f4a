/*
 * Runnable bound to one activity and AudioItem: run removes dialog 3, ends the track-info lookup,
 * calls prepareTrackInfoDialog, then writes the item's title and description with empty artist,
 * album, genre and comment, calls updateTrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package com.calvatra.myapp;

/**
 * Fallback when no track info is available: the details dialog shows only the item's location and
 * track type.
 */
final class Audioplayer_1591356547_5ce4749a7cItemRefreshTask implements Runnable {
		Audioplayer_1591356547_5ce4749a7cItemRefreshTask( final AudioplayerActivity audioplayer, final AudioItem audioitem ) {
			outer = audioplayer;
			item = audioitem;
		}

		final AudioplayerActivity outer;
		final AudioItem item; 
	        
		@Override
		public final void run () {
			 
	        // progress dialog
	        outer.removeDialog( 3 );

			// The listener and fetch task are released before the fields are filled. Nothing below
			// depends on them.
			outer.stopTrackInfoLookup();
			outer.prepareTrackInfoDialog();
			
	        outer.trackTitle = item.title;
	        outer.trackArtist = "";
	        outer.trackAlbum = "";
	        outer.trackGenre = "";
	       
	        outer.trackComment = "";
	        outer.trackDescription = item.description;
	        // Called only after every track field has been written, so it runs with this item's
	        // values in the fields.
	        outer.updateTrackInfo();
	        
	        // Set before showDialog, so the dialog reads the fields filled in above.
	        outer.showingTrackInfo = true;
	        // track details dialog
	        outer.showDialog( 2 );        
	        }
	}
