/*
 * Marks one key as downloaded in a named cache file and saves that file. It prefers the map
 * AudioCacheService has registered under the name; otherwise it reads the file, and otherwise it
 * starts an empty map. It inherits the saver's foreground notification, worker thread and
 * cancelled flag, and it echoes the whole request back in its answer.
 */
package com.calvatra.myapp;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.calvatra.myapp.CacheItem.DownloadStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which
 * need not be the one in use, saves that file and answers SAVED, ERROR or, when stopped first,
 * CANCELLED, with the request's extras. It is started as a foreground service, as the saver is.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action returns without a broadcast.
        if (!"com.example.myapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.example.myapp.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.myapp.extra.KEY");
        String answer = "ERROR";
        try {
            // A registered map is changed in place, so the change is seen by its in-memory users
            // too; a map read from the file here is never registered.
            AudioCacheMap map = AudioCacheService.findCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a fresh map at the default size, which save then
                    // creates.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Checked once, after the map is found and before anything changes.
            if (cancelled) {
                answer = "CANCELLED";
            } else {
                // The order matters: setItemFlag creates the record through obtain if needed, so
                // getItem returns the stored record and the path lands in it. Setting the status
                // last means any statusListener sees the path already set.
                map.setItemFlag(key, true);
                map.getItem(key).path = intent.getStringExtra("com.example.myapp.extra.PATH");
                map.setItemStatus(key, DownloadStatus.DOWNLOADED);
                map.save(this, filename);
                answer = "SAVED";
            }
        } catch (IOException e) {
            answer = "ERROR";
        }
        final Intent broadcast = new Intent("com.example.myapp.AudioCacheUpdater.broadcast." + answer);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, KEY and PATH included, so receivers can match the answer to
        // their request.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
