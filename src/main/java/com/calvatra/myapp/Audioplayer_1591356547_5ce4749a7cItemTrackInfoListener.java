/*
 * TrackInfoListener bound to one activity and AudioItem. On callback it removes dialog 3 and ends
 * the lookup, takes title and description from the item and artist, album and genre from the info,
 * empties the comment, then calls updateTrackInfo, sets showingTrackInfo, calls
 * prepareTrackInfoDialog and shows dialog 2.
 */
package com.calvatra.myapp;

final class Audioplayer_1591356547_5ce4749a7cItemTrackInfoListener implements TrackInfoListener {
		Audioplayer_1591356547_5ce4749a7cItemTrackInfoListener( final AudioplayerActivity audioplayer, final AudioItem audioitem ) {
			outer = audioplayer;
			item = audioitem;
		}
		
		final AudioplayerActivity outer;
		final AudioItem item; 
	        
		/**
		 * Replaces the progress dialog with the track details dialog.
		 */
		@Override
		public final void onTrackInfo ( final TrackInfo trackinfo ) {
			// progress dialog
			outer.removeDialog( 3 );

			// Ends the lookup before the fields change.
			outer.stopTrackInfoLookup();
			outer.trackTitle = item.title;
			// A null trackinfo gives empty strings rather than nulls, so the dialog fields are
			// always set.
			if (trackinfo != null) {
			    outer.trackArtist = trackinfo.artist;
		        outer.trackAlbum = trackinfo.album;
		        outer.trackGenre = trackinfo.genre;
			}
			else {
		        outer.trackArtist = "";
		        outer.trackAlbum = "";
		        outer.trackGenre = "";
			}
	       
	        // Always emptied, whether or not trackinfo is null; TrackInfo supplies no value for it
	        // here.
	        outer.trackComment = "";
	        outer.trackDescription = item.description;
	        outer.updateTrackInfo();
	        
	        // Set before showDialog, so the dialog is built from the fields filled in above.
	        outer.showingTrackInfo = true;
	        outer.prepareTrackInfoDialog();
	        // track details dialog
	        outer.showDialog( 2 );        
	        }
	}
