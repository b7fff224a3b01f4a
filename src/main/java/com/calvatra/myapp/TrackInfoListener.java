/*
 * Single-method callback that receives a TrackInfo, which may be null.
 */
package com.calvatra.myapp;

/**
 * Told of a track's info once it is known; null when the track has none.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
