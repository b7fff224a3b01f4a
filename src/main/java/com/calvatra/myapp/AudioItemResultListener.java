package com.calvatra.myapp;

/**
 * Passes download results for one audio item back to the activity it was created with.
 */
final class AudioItemResultListener implements FetchTask.AudioCallback {

    final AudioplayerActivity activity;
    final AudioItem audioItem;

    AudioItemResultListener(AudioplayerActivity parent,
                                  AudioItem audioItem) {
        activity = parent;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(AudioResult result) {
        activity.handleAudioResult(audioItem, result);
    }

    @Override
    public final void onStatus(String message, int errCode) {
        // Only a read failure or an invalid source records the message in errorMessage. All other
        // codes are ignored.
        if ((errCode == FetchTask.STATUS_READ_FAILED) || (errCode == FetchTask.STATUS_INVALID_SOURCE))
            activity.errorMessage = message;
    }

}
