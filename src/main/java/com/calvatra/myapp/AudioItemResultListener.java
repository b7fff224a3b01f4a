package com.calvatra.myapp;

/**
 * Passes download results for one audio item back to the activity it was created with.
 */
final class AudioItemResultListener implements Downloader.ResultListener {

    final Audioplayer_1591356506_84576775d8 activity;
    final AudioItem audioItem;

    AudioItemResultListener(Audioplayer_1591356506_84576775d8 parent,
                                  AudioItem audioItem) {
        activity = parent;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackResult result) {
        Audioplayer_1591356506_84576775d8.setTrackInfo(activity, audioItem, result);
    }

    @Override
    public final void onErrorCode(String url, int errCode) {
        // Only error codes -3 and -1 record the URL in failedUrl. All other codes are ignored.
        if ((errCode == -3) || (errCode == -1))
            activity.failedUrl = url;
    }

}
