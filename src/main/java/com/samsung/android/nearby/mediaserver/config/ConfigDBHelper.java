/*
 * Creates and opens the SQLite file that stores device settings as rows of attribute and value
 * text. Android calls onCreate when the file is first made and onUpgrade when DATABASE_VERSION
 * goes up.
 */
package com.samsung.android.nearby.mediaserver.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the device settings database behind ConfigProvider: one table of attribute/value rows.
 */
public class ConfigDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "config.db";
    /**
     * Raising this number makes Android call onUpgrade the next time the database is opened.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_NAME = "config";
    public static final String KEY_ID = "_id";

    public ConfigDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The _id column is AUTOINCREMENT, so row ids are never reused after a delete. Nothing in
        // the table prevents two rows from having the same attribute.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "attribute TEXT, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table is dropped and created again, so every stored setting is lost on any version
        // change.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
