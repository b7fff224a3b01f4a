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
    public final void onStatus(String url, int errCode) {
        // Only error codes -3 and -1 record the URL in errorMessage. All other codes are ignored.
        if ((errCode == -3) || (errCode == -1))
            activity.errorMessage = url;
    }

}
