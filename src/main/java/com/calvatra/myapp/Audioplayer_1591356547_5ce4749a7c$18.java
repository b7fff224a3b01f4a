package com.calvatra.myapp;

/**
 * Fallback when no track info is available: the details dialog shows only the item's location and
 * track type.
 */
final class Audioplayer_1591356547_5ce4749a7c$18 implements Runnable {
		Audioplayer_1591356547_5ce4749a7c$18( final Audioplayer_1591356547_5ce4749a7c audioplayer, final AudioItem audioitem ) {
			outer = audioplayer;
			item = audioitem;
		}

		final Audioplayer_1591356547_5ce4749a7c outer;
		final AudioItem item; 
	        
		@Override
		public final void run () {
			 
	        // progress dialog
	        outer.removeDialog( 3 );

			// The listener and fetch task are released before the fields are filled. Nothing below
			// depends on them.
			outer.unregisterListener();
			outer.releaseFetchTask();
			
	        outer.dialogLocation = item.location;
	        outer.dialogTitle = "";
	        outer.dialogArtist = "";
	        outer.dialogAlbum = "";
	       
	        outer.dialogComment = "";
	        outer.dialogTrackType = item.trackType;
	        outer.applyDialogFields();
	        
	        // Set before showDialog, so the dialog reads the fields filled in above.
	        outer.dialogReady = true;
	        // track details dialog
	        outer.showDialog( 2 );        
	        }
	}
