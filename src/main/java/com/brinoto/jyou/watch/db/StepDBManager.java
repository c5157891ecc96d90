/*
 * Stores one day's step count through DBHelper.save using the application context, so
 * MyApplication must have been created first.
 */
package com.brinoto.jyou.watch.db;

import android.content.ContentValues;

import com.brinoto.jyou.watch.MyApplication;

public class StepDBManager {

    /**
     * One row per date: a second record with the same date replaces the count.
     */
    public static void saveOrUpdateStep(int step, String date) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("step", step);
        DBHelper.save(MyApplication.getContext(), DBHelper.TABLE_STEP, values);
    }
}
