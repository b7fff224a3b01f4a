package com.calvatra.myapp;

import android.widget.Toast;

// Closes the progress dialog and reports that no track info could be fetched
final class AudioplayerUnableToastRunnable implements Runnable {
	final AudioplayerActivity activity;
	AudioplayerUnableToastRunnable(AudioplayerActivity activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		// Dialog 3 is removed before the toast, so it does not stay open after a failure.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
