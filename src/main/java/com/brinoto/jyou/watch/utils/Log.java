/*
 * Sends debug and error messages to Android's log under the single tag JYouWatch; the two-argument
 * d puts its tag into the message text, and e logs a null message as the text null.
 */
package com.brinoto.jyou.watch.utils;

/**
 * Writes to android.util.Log under one tag for the whole app.
 */
public class Log {

    private static final String TAG = "JYouWatch";

    public static void d(String msg) {
        android.util.Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(TAG, tag + ": " + msg);
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, String.valueOf(msg));
    }
}
