package com.calvatra.myapp;

// Receives the download result for a track of the player activity
final class AudioplayerResultListener implements Downloader.ResultListener {
	final Audioplayer_1591356563_ed33f379fe activity;
	final AudioItem item;
	AudioplayerResultListener(Audioplayer_1591356563_ed33f379fe activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onResult(TrackResult trackResult) {
		Audioplayer_1591356563_ed33f379fe.access$3300(activity, item, trackResult);
	}
	
	@Override
	public final void onError(String canonicFilename, int errorCode) {
		// Only error codes -3 and -1 store the canonic filename on the activity. Other codes are
		// ignored.
		if (errorCode == -3 ||
				errorCode == -1) {
			activity.canonicFilename = canonicFilename;
		}
	}
}
