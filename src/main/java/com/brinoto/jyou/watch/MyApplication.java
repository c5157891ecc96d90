/*
 * Stores the application context in a static field during onCreate; getContext returns null until
 * then, so the static helpers must not run before the application is created.
 */
package com.brinoto.jyou.watch;

import android.app.Application;
import android.content.Context;

/**
 * The app's start. Keeps the application context for the static helpers: preferences, database,
 * Bluetooth manager and threads.
 */
public class MyApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
