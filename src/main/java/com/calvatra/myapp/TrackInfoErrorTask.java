/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying track info could
 * not be obtained.
 */
package com.calvatra.myapp;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final AudioplayerActivity activity;

    TrackInfoErrorTask(AudioplayerActivity parent) {
        activity = parent;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
