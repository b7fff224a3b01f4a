/*
 * Runnable holding only the activity that ends a failed track-info lookup with a long toast of the
 * unable_to_get_track_info string, leaving the track fields unchanged.
 */
package com.calvatra.myapp;

import android.widget.Toast;

final class Audioplayer_1591356572_b37cb8e206ItemTrackInfoFailedTask implements Runnable {
    final AudioplayerActivity player;

    Audioplayer_1591356572_b37cb8e206ItemTrackInfoFailedTask(final AudioplayerActivity player) {
        this.player = player;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 before showing the toast.
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
