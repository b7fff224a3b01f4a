/*
 * Application subclass that keeps its application context in a static field during onCreate;
 * getContext returns null before then.
 */
package com.calvatra.myapp;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the parts that run without one of their own.
 */
public class SoundboardApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
