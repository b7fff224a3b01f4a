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
		// Only a read failure or an invalid source stores the message on the activity. Other
		// codes are ignored.
		if (errorCode == FetchTask.STATUS_READ_FAILED ||
				errorCode == FetchTask.STATUS_INVALID_SOURCE) {
			activity.errorMessage = errorMessage;
		}
	}
}
