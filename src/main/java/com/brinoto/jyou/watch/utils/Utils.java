/*
 * Converts between Date and the text forms the app stores: full timestamps as yyyy-MM-dd HH:mm:ss
 * and days as yyyy-MM-dd.
 */
package com.brinoto.jyou.watch.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the app stores them, in the default time zone.
 */
public class Utils {

    /** Returns null when the text is not yyyy-MM-dd HH:mm:ss. */
    public static Date convertToDate(String date) {
        try {
            // Creates a new SimpleDateFormat on every call, because one instance cannot be shared
            // across threads; Locale.US keeps the digits ASCII.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date);
        } catch (ParseException e) {
            Log.e(e.getMessage());
            return null;
        }
    }

    public static String convertToDateString(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(date);
    }

    public static String formatDateYmd(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }
}
