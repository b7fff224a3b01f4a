/*
 * Stands between the app and Robolectric's record of started services. deliver() idles the main
 * looper, then pops each started intent and routes it by component class name. IntentServices run
 * on a fresh instance on the calling thread, while commands go to the kept cache and soundboard
 * instances. Idling after each intent lets posted results run and lets any services they start
 * join the same drain, so one call settles a whole chain.
 */
package com.calvatra.myapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the system's part for the app's services under Robolectric: binds AudioCacheService and
 * hands each service that the app started its intent, the IntentServices' work on this thread.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<AudioCacheService> cacheController =
            Robolectric.buildService(AudioCacheService.class).create();
    final AudioCacheService cacheService = cacheController.get();
    SoundboardService soundboard;
    /** The downloader whose work is under way on another thread; a CANCEL goes to it. */
    FileDownloader runningDownloader;

    Host() {
        // Registering the cache service's binder under its component name makes every bindService
        // to AudioCacheService connect to this one instance, so a Host must be built before
        // anything binds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(new Intent()));
    }

    /** Destroys the cache service: it stays registered with the process-wide LocalBroadcastManager until then. */
    void shutDown() {
        cacheController.destroy();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void deliver() {
        idle();
        Intent intent;
        // Started intents come back oldest first, and the loop ends only when none remain.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(PlaylistManager.class.getName())) {
                // Each IntentService intent gets a new instance whose onHandleIntent runs on this
                // thread instead of a worker thread.
                Robolectric.buildService(PlaylistManager.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheService.class.getName())) {
                // Robolectric lists the activity's bind here too; a bind starts no command.
                if (intent.getAction() != null) {
                    cacheService.onStartCommand(intent, 0, 1);
                }
            } else if (name.equals(SoundboardService.class.getName())) {
                // The soundboard is created on first use and then kept, so later commands reach
                // the same player.
                if (soundboard == null) {
                    soundboard = Robolectric.buildService(SoundboardService.class).create().get();
                }
                soundboard.onStartCommand(intent, 0, 1);
            } else if (name.equals(FileDownloader.class.getName())) {
                if (FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
                    runningDownloader.onStartCommand(intent, 0, 2);
                } else {
                    Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
                }
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
            }
            idle();
        }
    }
}
