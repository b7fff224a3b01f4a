package com.calvatra.myapp;

import android.widget.Toast;

final class Audioplayer_1591356464_b117f35866ItemTrackInfoFailedTask implements Runnable
{
	final AudioplayerActivity outer;
	Audioplayer_1591356464_b117f35866ItemTrackInfoFailedTask(AudioplayerActivity o)
	{
		outer = o;
	}
	
	@Override
	public final void run()
	{
		// Remove the progress dialog and display an error. 
		outer.removeDialog(3);
		// Only removes the progress dialog. The track fields and showingTrackInfo are left
		// untouched.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
