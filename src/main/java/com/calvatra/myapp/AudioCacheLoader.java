/*
 * Loads a named cache file into a map on the IntentService worker thread. Unless the service was
 * destroyed during the read, it hands that map to AudioCacheService. It then reports the outcome
 * as a local broadcast whose action ends in the answer word. The request's FILENAME and
 * MERGE_AND_DELETE flag go back unchanged, so the receiver knows which file was meant and what to
 * do next.
 */
package com.calvatra.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from app-private storage, registers its map with AudioCacheService and
 * answers LOADED, FILE_NOT_FOUND, ERROR or, when stopped while it reads, CANCELLED.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set on the main thread in onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.example.myapp.extra.FILENAME");
        String answer;
        try {
            final AudioCacheMap map = AudioCacheMap.load(this, filename);
            // Checked only once the read has finished, so a stop during loading discards the map
            // instead of registering it.
            if (cancelled) {
                answer = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename, map);
                answer = "LOADED";
            }
        } catch (FileNotFoundException e) {
            answer = "FILE_NOT_FOUND";
        } catch (IOException e) {
            answer = "ERROR";
        }
        final Intent broadcast = new Intent("com.example.myapp.AudioCacheLoader.broadcast." + answer);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.myapp.extra.FILENAME", filename);
        // Defaults to false when the request did not carry the flag.
        broadcast.putExtra("com.example.myapp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.myapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
