/*
 * Queues rows in one SQLite table and hands them out in marked batches for upload. Callers insert
 * rows at any time; a sender calls markBatch, reads queryBatch, then calls deleteBatch after a
 * successful upload or releaseBatch after a failure. The batch column is the only state these
 * steps share, and every method is synchronized on the instance, yet a second markBatch before
 * deleteBatch or releaseBatch adds more rows to the same marked batch.
 */
package com.belrefen.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

/**
 * A SQLite table of rows waiting for upload. A send marks a batch, uploads the marked rows, then
 * deletes them on success or releases them on failure, so rows added meanwhile are neither sent
 * nor lost. The rows are disposable: a schema change starts an empty table.
 */
public final class BatchStore {

    private final SQLiteOpenHelper helper;
    private final String table;

    /**
     * @param columns the table's own column definitions, besides the id and the batch mark
     */
    public BatchStore(@NonNull Context context, @NonNull String databaseName, @NonNull final String table, @NonNull String columns) {
        this.table = table;
        // columns is placed into the SQL text unchanged; example: "name TEXT, value TEXT" gives
        // the columns id, name, value and batch.
        final String create = "CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + columns + ", batch INTEGER DEFAULT 0)";
        helper = new SQLiteOpenHelper(context, databaseName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(create);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
                onCreate(db);
            }
        };
    }

    /**
     * The rows of the marked batch, oldest first. The caller closes the cursor.
     */
    @NonNull
    public synchronized Cursor queryBatch() {
        // Only rows with batch 1; rows inserted after markBatch keep 0 and are not returned.
        return helper.getReadableDatabase().query(table, null, "batch = 1", null, null, null, "id ASC");
    }

    public synchronized void insert(@NonNull ContentValues values) {
        // New rows take batch 0 from the column default, so they wait for the next markBatch.
        helper.getWritableDatabase().insert(table, null, values);
    }

    /**
     * All rows, marked or not.
     */
    public synchronized long count() {
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), table);
    }

    public synchronized void clear() {
        helper.getWritableDatabase().delete(table, null, null);
    }

    /**
     * Marks up to max rows that are not marked yet, oldest first, and returns how many it marked.
     */
    public synchronized int markBatch(int max) {
        // In SQLite a negative LIMIT means no limit, so without this check a negative max would
        // mark every row.
        if (max <= 0) {
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put("batch", 1);
        // Example: with ids 1 to 5 unmarked and max 3, rows 1, 2 and 3 are marked and 3 is
        // returned; rows already marked are neither chosen nor counted.
        return helper.getWritableDatabase().update(table, values,
                "id IN (SELECT id FROM " + table + " WHERE batch = 0 ORDER BY id LIMIT ?)",
                new String[]{String.valueOf(max)});
    }

    public synchronized void deleteBatch() {
        helper.getWritableDatabase().delete(table, "batch = 1", null);
    }

    public synchronized void releaseBatch() {
        ContentValues values = new ContentValues();
        values.put("batch", 0);
        // Returns the rows to batch 0, so the next markBatch, which goes by id, picks them up
        // again ahead of newer rows.
        helper.getWritableDatabase().update(table, values, "batch = 1", null);
    }
}
