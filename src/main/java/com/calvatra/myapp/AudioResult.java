/*
 * An immutable outcome; the activity checks failed first, then a null trackInfo, and only then
 * shows the info.
 */
package com.calvatra.myapp;

/**
 * What a FetchTask found: the track's info, null when it has no tags, or a failure.
 */
class AudioResult {
    final TrackInfo trackInfo;
    final boolean failed;

    AudioResult(TrackInfo trackInfo, boolean failed) {
        this.trackInfo = trackInfo;
        this.failed = failed;
    }
}
