/*
 * Opens the SQLite file jyou_watch.db at schema version 1 and creates the three tables on first
 * open. save opens a new connection on every call, inserts with replace-on-conflict, and closes
 * the connection even when the insert throws.
 */
package com.brinoto.jyou.watch.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database: the step, sleep and heart tables.
 */
public class DBHelper extends SQLiteOpenHelper {

    public static final String TABLE_STEP = "step";
    public static final String TABLE_SLEEP = "sleep";
    public static final String TABLE_HEART = "heart";

    public DBHelper(Context context) {
        super(context, "jyou_watch.db", null, 1);
    }

    /** Inserts one row, or replaces the row that has the same unique value. */
    public static void save(Context context, String table, ContentValues values) {
        SQLiteDatabase db = new DBHelper(context).getWritableDatabase();
        try {
            db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            db.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only the step table's date is UNIQUE, so a second step row for the same date replaces
        // the first; SQLite deletes the old row and inserts a new one with a new _id. Sleep and
        // heart rows always append.
        db.execSQL("CREATE TABLE " + TABLE_STEP + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT UNIQUE, step INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_SLEEP + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, sleep INTEGER)");
        db.execSQL("CREATE TABLE " + TABLE_HEART + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, record TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
