package com.calvatra.myapp;

/**
 * Passes fetch results for one item to the activity.
 */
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
    public final void onStatus(String s, int i)
    {
        // Only these status codes carry a message worth keeping
        if ((i == FetchTask.STATUS_READ_FAILED) || (i == FetchTask.STATUS_INVALID_SOURCE))
        {
            // Each matching status overwrites any earlier message. Other codes leave it unchanged.
            outer.errorMessage = s;
        }
    }
}
