/*
 * Callback bound to one activity and AudioItem for a FetchTask: each result is handed to
 * handleAudioResult with the bound item, and status reports may overwrite the activity's
 * errorMessage.
 */
package com.calvatra.myapp;

/**
 * Passes results on to the owner. Of the errors, only a read failure or an invalid source
 * keeps its message.
 */
final class Audioplayer_1591356454_c11aeedb58ItemResultListener implements FetchTask.AudioCallback {
    final AudioplayerActivity owner;
    final AudioItem item;
    Audioplayer_1591356454_c11aeedb58ItemResultListener(final AudioplayerActivity owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onResult(final AudioResult result) {
        // The item passed is the one fixed at construction, whatever the result holds.
        owner.handleAudioResult(item, result);
    }
    @Override
    public final void onStatus(
            final String err_msg,
            final int err_code
    ) {
        // Any other error code leaves errorMessage unchanged.
        if (err_code == FetchTask.STATUS_READ_FAILED || err_code == FetchTask.STATUS_INVALID_SOURCE) {
            owner.errorMessage = err_msg;
        }
    }
}
