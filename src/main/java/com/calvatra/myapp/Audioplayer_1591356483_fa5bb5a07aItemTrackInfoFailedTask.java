/*
 * Runnable for the failed track-info fetch; it touches none of the activity's track fields or the
 * showingTrackInfo flag.
 */
package com.calvatra.myapp;

import android.widget.Toast;

final class Audioplayer_1591356483_fa5bb5a07aItemTrackInfoFailedTask implements Runnable {
    final AudioplayerActivity activity;

    Audioplayer_1591356483_fa5bb5a07aItemTrackInfoFailedTask(AudioplayerActivity activity) {
        this.activity = activity;
    }

    /**
     * @see Runnable#run()
     */
    @Override
    public final void run() {
        // On failure, dialog 3 is removed and a long toast is shown; no info dialog follows.
        this.activity.removeDialog(3);
        // Uses the activity as the Context for the toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
