package com.calvatra.myapp;

/**
 * Result listener for a download of one AudioItem. Results go to the outer activity together with
 * that item.
 */
final class Audioplayer_1591356533_f1c5cc7c96$16 implements Downloader.ResultListener {

    @Override
    public final void onResult(TrackResult trackResult) {
        Audioplayer_1591356533_f1c5cc7c96.access$3300(this.outer, this.item, trackResult);
    }

    @Override // Downloader.ResultListener
    public final void onError(String downloadUrl, int errorCode) {
        // Only these two codes record the URL; any other error code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.outer.lastFailedUrl = downloadUrl;
        }
    }

    Audioplayer_1591356533_f1c5cc7c96$16(Audioplayer_1591356533_f1c5cc7c96 audioplayer_1591356533_f1c5cc7c, AudioItem audioItem) {
        this.outer = audioplayer_1591356533_f1c5cc7c;
        this.item = audioItem;
    }

    final Audioplayer_1591356533_f1c5cc7c96 outer; final AudioItem item;
}
