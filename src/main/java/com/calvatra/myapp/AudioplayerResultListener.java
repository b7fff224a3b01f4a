package com.calvatra.myapp;

// Receives the download result for a track of the player activity
final class AudioplayerResultListener implements FetchTask.AudioCallback {
	final AudioplayerActivity activity;
	final AudioItem item;
	AudioplayerResultListener(AudioplayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onResult(AudioResult trackResult) {
		activity.handleAudioResult(item, trackResult);
	}
	
	@Override
	public final void onStatus(String errorMessage, int errorCode) {
		// Only error codes -3 and -1 store the canonic filename on the activity. Other codes are
		// ignored.
		if (errorCode == -3 ||
				errorCode == -1) {
			activity.errorMessage = errorMessage;
		}
	}
}
