package com.calvatra.myapp;

final class Audioplayer_1591356547_5ce4749a7c$17 implements TrackInfoListener {
		Audioplayer_1591356547_5ce4749a7c$17( final Audioplayer_1591356547_5ce4749a7c audioplayer, final AudioItem audioitem ) {
			outer = audioplayer;
			item = audioitem;
		}
		
		final Audioplayer_1591356547_5ce4749a7c outer;
		final AudioItem item; 
	        
		/**
		 * Replaces the progress dialog with the track details dialog.
		 */
		@Override
		public final void onTrackInfo ( final TrackInfo trackinfo ) {
			// progress dialog
			outer.removeDialog( 3 );

			outer.unregisterListener();
			outer.dialogLocation = item.location;
			// A null trackinfo gives empty strings rather than nulls, so the dialog fields are
			// always set.
			if (trackinfo != null) {
			    outer.dialogTitle = trackinfo.title;
		        outer.dialogArtist = trackinfo.artist;
		        outer.dialogAlbum = trackinfo.album;
			}
			else {
		        outer.dialogTitle = "";
		        outer.dialogArtist = "";
		        outer.dialogAlbum = "";
			}
	       
	        outer.dialogComment = "";
	        outer.dialogTrackType = item.trackType;
	        outer.applyDialogFields();
	        
	        // Set before showDialog, so the dialog is built from the fields filled in above.
	        outer.dialogReady = true;
	        outer.releaseFetchTask();
	        // track details dialog
	        outer.showDialog( 2 );        
	        }
	}
