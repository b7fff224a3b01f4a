/*
 * Checks connectivity through the system ConnectivityManager, using the context kept by
 * SoundboardApplication rather than a context passed in.
 */
package com.calvatra.myapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {

    private NetworkUtils() {
    }

    /**
     * Whether the device has a connected network.
     */
    @SuppressWarnings("deprecation")
    static boolean isConnected() {
        final ConnectivityManager connectivityManager = (ConnectivityManager)
                SoundboardApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and that case counts
        // as not connected.
        return networkInfo != null && networkInfo.isConnected();
    }
}
