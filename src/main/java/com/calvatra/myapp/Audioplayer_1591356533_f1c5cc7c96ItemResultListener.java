/*
 * FetchTask.AudioCallback holding one activity and AudioItem in final fields declared at the end;
 * onResult forwards each result with that item to handleAudioResult, and onStatus may replace the
 * activity's errorMessage.
 */
package com.calvatra.myapp;

/**
 * Result listener for a download of one AudioItem. Results go to the outer activity together with
 * that item.
 */
final class Audioplayer_1591356533_f1c5cc7c96ItemResultListener implements FetchTask.AudioCallback {

    @Override
    public final void onResult(AudioResult trackResult) {
        // The item is the one bound at construction, not taken from trackResult.
        this.outer.handleAudioResult(this.item, trackResult);
    }

    @Override // Downloader.ResultListener
    public final void onStatus(String message, int errorCode) {
        // Only these two codes record the message; any other error code is ignored.
        if (errorCode == FetchTask.STATUS_READ_FAILED || errorCode == FetchTask.STATUS_INVALID_SOURCE) {
            this.outer.errorMessage = message;
        }
    }

    Audioplayer_1591356533_f1c5cc7c96ItemResultListener(AudioplayerActivity outer, AudioItem audioItem) {
        this.outer = outer;
        this.item = audioItem;
    }

    final AudioplayerActivity outer; final AudioItem item;
}
