/*
 * Runnable for the failed track-info path; it removes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, leaving the activity's track fields and showingTrackInfo
 * untouched.
 */
package com.calvatra.myapp;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audioplayer_1591356454_c11aeedb58ItemTrackInfoFailedTask implements Runnable {
    final AudioplayerActivity owner;
    Audioplayer_1591356454_c11aeedb58ItemTrackInfoFailedTask(final AudioplayerActivity owner) {
        this.owner = owner;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
