/*
 * Runnable holding only the activity; run removes dialog 3 and shows the unable_to_get_track_info
 * string as a long toast, leaving the track fields and showingTrackInfo unchanged.
 */
package com.calvatra.myapp;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast instead, with no info dialog.
 */
final class Audioplayer_1591356533_f1c5cc7c96ItemTrackInfoFailedTask implements Runnable {

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audioplayer_1591356533_f1c5cc7c96ItemTrackInfoFailedTask(AudioplayerActivity outer) {
        this.outer = outer;
    }

    final AudioplayerActivity outer;
}
