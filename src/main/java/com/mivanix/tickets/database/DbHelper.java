/*
 * Creates the two local tables, category and state, and rebuilds them empty whenever the version
 * passed to the constructor rises above the stored one.
 */
package com.mivanix.tickets.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database: the category tree and the states, as the sync stores them from the server.
 */
public class DbHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "tickets.db";
    public static final String TABLE_CATEGORY = "category";
    public static final String TABLE_STATE = "state";

    public DbHelper(Context context, int version) {
        super(context, DB_NAME, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The columns have no primary key or uniqueness, so the same id_cat can be stored twice
        // unless the table is cleared before it is refilled.
        db.execSQL("CREATE TABLE " + TABLE_CATEGORY + " (id_cat INTEGER, parent INTEGER, name TEXT, image TEXT, blog_cat TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_STATE + " (id INTEGER, name TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored row of both tables, not just the changed columns,
        // before recreating them.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATE);
        onCreate(db);
    }
}
