/*
 * A thread that writes one heart record and its date to the heart table when started, which keeps
 * the database work off the caller's thread; each run adds a row.
 */
package com.brinoto.jyou.watch.thread.bleThread;

import android.content.ContentValues;

import com.brinoto.jyou.watch.MyApplication;
import com.brinoto.jyou.watch.db.DBHelper;

/**
 * Saves one heart record, the watch's values joined by '-', with its date.
 */
public class HeartDateSaveThread extends Thread {

    private final String record;
    private final String date;

    public HeartDateSaveThread(String record, String date) {
        this.record = record;
        this.date = date;
    }

    @Override
    public void run() {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("record", record);
        DBHelper.save(MyApplication.getContext(), DBHelper.TABLE_HEART, values);
    }
}
