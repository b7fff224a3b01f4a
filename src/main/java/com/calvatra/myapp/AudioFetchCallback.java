/*
 * Forwards one audio item's fetch outcome to the player activity, pairing each result with its
 * item and keeping only read-failure or invalid-source status messages.
 */
package com.calvatra.myapp;

final class AudioFetchCallback implements FetchTask.AudioCallback
{
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioFetchCallback(AudioplayerActivity outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(AudioResult audioResult)
    {
        outer.handleAudioResult(item, audioResult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only these status codes carry a message worth keeping
        if ((code == FetchTask.STATUS_READ_FAILED) || (code == FetchTask.STATUS_INVALID_SOURCE))
        {
            // Other codes leave this field as it was, so an earlier kept message survives.
            outer.errorMessage = message;
        }
    }
}
