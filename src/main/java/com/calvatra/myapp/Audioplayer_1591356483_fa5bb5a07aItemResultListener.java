/*
 * FetchTask.AudioCallback that forwards each AudioResult to the activity's handleAudioResult along
 * with the item bound at construction, and copies status messages into the activity's errorMessage
 * for two status codes only.
 */
package com.calvatra.myapp;

/**
 * Binds the activity and item at construction so results are handled for the item that was
 * requested.
 */
final class Audioplayer_1591356483_fa5bb5a07aItemResultListener implements FetchTask.AudioCallback {
    final AudioplayerActivity activity;

    final AudioItem item;

    Audioplayer_1591356483_fa5bb5a07aItemResultListener(AudioplayerActivity activity,
                                         AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(AudioResult result) {
        // Passes the stored item rather than anything from the result; the listener keeps no other
        // state.
        this.activity.handleAudioResult(this.item, result);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only the messages of a read failure or an invalid source are kept
        if (code == FetchTask.STATUS_READ_FAILED || code == FetchTask.STATUS_INVALID_SOURCE) {
            // Other codes leave errorMessage unchanged, so an earlier kept message survives.
            this.activity.errorMessage = message;
        }
    }
}
