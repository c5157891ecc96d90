/*
 * Reads and writes typed values in the private preferences file jyou_watch, reached through the
 * application context on every call. Saves use apply, so the in-memory value changes at once and
 * the disk write happens in the background; reads return the given default when a key is absent.
 */
package com.brinoto.jyou.watch.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinoto.jyou.watch.MyApplication;

/**
 * The app's one SharedPreferences file.
 */
public class PreferenceManager {

    private static final String NAME = "jyou_watch";

    private static SharedPreferences getPreferences() {
        // Requires MyApplication.onCreate to have run, because getContext is null before that.
        return MyApplication.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void saveInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static void saveLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    public static void saveBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static void saveString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }
}
