/*
 * Stores one sleep value and its date in the sleep table through DBHelper.save; that table has no
 * unique date, so every call appends a row.
 */
package com.brinoto.ble;

import android.content.ContentValues;
import android.content.Context;

import com.brinoto.jyou.watch.db.DBHelper;

public class DataReceive {

    /**
     * Saves one sleep record: its date and the value as the watch sent it.
     */
    public static void parseSleepData(Context context, String date, int sleep) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("sleep", sleep);
        DBHelper.save(context, DBHelper.TABLE_SLEEP, values);
    }
}
