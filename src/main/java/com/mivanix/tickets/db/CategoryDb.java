/*
 * Reads and rewrites the stored categories through a DbHelper at version 1. open must run before
 * select or replaceAll, because the database handle is only set there. replaceAll swaps the whole
 * table inside one transaction, so a failure part way leaves the old rows in place. select turns
 * each row back into a Category in insertion order.
 */
package com.mivanix.tickets.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mivanix.tickets.database.DbHelper;
import com.mivanix.tickets.model.Category;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The category table. Callers pass their own selection ("parent = 3", "id_cat = 5", "name like '..'").
 */
public class CategoryDb {
    private final DbHelper helper;
    private SQLiteDatabase db;

    public CategoryDb(Context context) {
        helper = new DbHelper(context, 1);
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        // Closing the helper closes the database that open obtained, so open must run again before
        // any further select or replaceAll.
        helper.close();
    }

    /** The categories matching the selection (with its ? arguments), in the server's order; "" selects all. */
    public List<Category> select(String selection, String... args) {
        List<Category> list = new ArrayList<>();
        // Ordering by rowid keeps the order rows were inserted in, which replaceAll takes from the
        // server's array. An empty selection becomes null, so the query has no WHERE clause.
        Cursor cursor = db.query(DbHelper.TABLE_CATEGORY, null, selection.equals("") ? null : selection, args, null, null, "rowid");
        while (cursor.moveToNext()) {
            list.add(new Category(cursor.getInt(cursor.getColumnIndexOrThrow("id_cat")), cursor.getInt(cursor.getColumnIndexOrThrow("parent")),
                    cursor.getString(cursor.getColumnIndexOrThrow("name")), cursor.getString(cursor.getColumnIndexOrThrow("image")),
                    cursor.getString(cursor.getColumnIndexOrThrow("blog_cat"))));
        }
        cursor.close();
        return list;
    }

    /** Replaces the table with the server's category list. */
    public void replaceAll(JSONArray categories) {
        // If any entry fails to parse, the exception skips setTransactionSuccessful, so
        // endTransaction rolls back. The old rows, including those deleted just below, then stay.
        db.beginTransaction();
        try {
            db.delete(DbHelper.TABLE_CATEGORY, null, null);
            for (int i = 0; i < categories.length(); i++) {
                Category category = Category.fromJson(categories.getJSONObject(i));
                ContentValues values = new ContentValues();
                values.put("id_cat", category.getId());
                values.put("parent", category.getParentId());
                values.put("name", category.getName());
                values.put("image", category.getImage());
                values.put("blog_cat", category.getBlogCategoryId());
                db.insert(DbHelper.TABLE_CATEGORY, null, values);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }
}
