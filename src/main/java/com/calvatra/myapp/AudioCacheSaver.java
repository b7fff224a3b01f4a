/*
 * Writes a cache map that AudioCacheService currently holds back to its file on the IntentService
 * worker thread. It reports by local broadcast, with the answer as the action suffix and FILENAME
 * as an extra. The service sits in the foreground from creation until it is destroyed. Its
 * cancelled flag and name-taking constructor let AudioCacheUpdater reuse this setup.
 */
package com.calvatra.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in app-private
 * storage, and answers SAVED, ERROR or, when stopped first, CANCELLED. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Package-private so the updater subclass can check it; set on the main thread in onDestroy
     * and read on the worker thread.
     */
    volatile boolean cancelled;

    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    /**
     * Lets a subclass name its own worker thread.
     */
    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes to the foreground as soon as the service is created, before any request is handled.
        startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        // Passing true also removes the saving notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.example.myapp.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.findCache(filename);
        // Stays ERROR when no map is registered under the filename.
        String answer = "ERROR";
        // Checked once before writing; a stop during the write does not interrupt it.
        if (cancelled) {
            answer = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, filename);
                answer = "SAVED";
            } catch (IOException e) {
                answer = "ERROR";
            }
        }
        final Intent broadcast = new Intent("com.example.myapp.AudioCacheSaver.broadcast." + answer);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.myapp.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
