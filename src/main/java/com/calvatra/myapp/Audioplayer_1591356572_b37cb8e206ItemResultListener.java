/*
 * FetchTask.AudioCallback bound to one activity and AudioItem; onResult forwards each result with
 * the bound item and onStatus writes the message to errorMessage only for STATUS_READ_FAILED or
 * STATUS_INVALID_SOURCE, so other codes leave the previous message in place.
 */
package com.calvatra.myapp;

final class Audioplayer_1591356572_b37cb8e206ItemResultListener implements FetchTask.AudioCallback {
    final AudioplayerActivity player;
    final AudioItem item;

    Audioplayer_1591356572_b37cb8e206ItemResultListener(final AudioplayerActivity player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onResult(final AudioResult trackresult) {
    	// Results go straight to the player. This listener keeps no state of its own.
    	player.handleAudioResult(item, trackresult);
    }

    @Override
    public final void onStatus(final String message, final int code) {
        // Only these two codes record the message. Any other error code is ignored here.
        if (code == FetchTask.STATUS_READ_FAILED || code == FetchTask.STATUS_INVALID_SOURCE) {
            player.errorMessage = message;
        }
    }
}
