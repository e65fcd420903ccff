/*
 * Wraps the state table of DbHelper: open() must come before select or replaceAll, since both use
 * the database it opens, and close() closes the helper afterwards.
 */
package com.mivanix.tickets.state;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivanix.tickets.database.DbHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The state table, in the server's order.
 */
public class StateRepository {
    private final DbHelper helper;
    private SQLiteDatabase db;

    public StateRepository(Context context) {
        helper = new DbHelper(context, 1);
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    /** The states matching the selection; "" selects all. */
    public List<State> select(String selection) {
        List<State> list = new ArrayList<>();
        // The selection is a raw WHERE clause without arguments; ordering by rowid returns rows in
        // insertion order, which replaceAll makes the server's order.
        Cursor cursor = db.query(DbHelper.TABLE_STATE, null, selection.equals("") ? null : selection, null, null, null, "rowid");
        while (cursor.moveToNext()) {
            list.add(new State(cursor.getInt(cursor.getColumnIndexOrThrow("id")), cursor.getString(cursor.getColumnIndexOrThrow("name"))));
        }
        cursor.close();
        return list;
    }

    /** Replaces the table with the server's state list: [{"id":..,"name":..}]. */
    public void replaceAll(JSONArray states) {
        db.beginTransaction();
        try {
            // Deleting and inserting in one transaction means that a failure, such as an entry
            // that isn't an object, rolls back and keeps the old rows.
            db.delete(DbHelper.TABLE_STATE, null, null);
            for (int i = 0; i < states.length(); i++) {
                JSONObject state = states.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("id", state.optInt("id"));
                values.put("name", state.optString("name"));
                db.insert(DbHelper.TABLE_STATE, null, values);
            }
            // Reached only when every row went in; without it endTransaction rolls everything
            // back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
