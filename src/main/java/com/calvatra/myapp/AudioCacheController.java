/*
 * Declares the listener through which cache clients hear each change of an item's download status.
 */
package com.calvatra.myapp;

/**
 * The audio cache as its clients see it.
 */
public interface AudioCacheController {

    /**
     * Told each time an item's download status changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.DownloadStatus status);
    }
}
