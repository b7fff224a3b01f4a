/*
 * Runnable holding only the activity; run removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast with the activity as Context, leaving every track field unchanged.
 */
package com.calvatra.myapp;

import android.widget.Toast;

/**
 * Failure path: drops the progress dialog and shows only a toast, not the details dialog.
 */
final class Audioplayer_1591356547_5ce4749a7cItemTrackInfoFailedTask implements Runnable {
		Audioplayer_1591356547_5ce4749a7cItemTrackInfoFailedTask( final AudioplayerActivity audioplayer ) {
			outer = audioplayer;
		}

		final AudioplayerActivity outer;
	        
		@Override
		public final void run () {
	        // progress dialog
	        outer.removeDialog( 3 );
			Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	        }
	}
