package com.belrefen.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Poll log entries waiting for upload, one JSON text per row. An upload first marks a batch as
 * pending, sends the pending rows, then deletes them on success or releases them on failure, so
 * entries logged meanwhile are neither sent nor lost.
 */
public class PollLogStore {

    private static final String DATABASE_NAME = "openback_polls.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE = "poll_logs";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_LOG = "log";
    private static final String COLUMN_PENDING = "pending";

    private final SQLiteOpenHelper helper;

    public PollLogStore(@NonNull Context context) {
        helper = new Helper(context);
    }

    private static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + COLUMN_LOG + " TEXT, "
                + COLUMN_PENDING + " INTEGER DEFAULT 0)");
    }

    /**
     * The pending rows, oldest first. The caller closes the cursor.
     */
    @NonNull
    public synchronized Cursor queryPending() {
        return helper.getReadableDatabase().query(TABLE, null, COLUMN_PENDING + " = 1",
                null, null, null, COLUMN_ID + " ASC");
    }

    /**
     * The log text of the cursor's current row.
     */
    @Nullable
    public String readLog(@NonNull Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_LOG));
    }

    public synchronized void insert(@NonNull String log) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_LOG, log);
        values.put(COLUMN_PENDING, 0);
        helper.getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * All rows, pending or not.
     */
    public synchronized long getCount() {
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), TABLE);
    }

    public synchronized void clear() {
        helper.getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * Marks up to max rows that are not yet pending, oldest first, as pending and returns how
     * many it marked. Rows already pending stay so and are not counted.
     */
    public synchronized int markPending(int max) {
        if (max <= 0) {
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_PENDING, 1);
        return helper.getWritableDatabase().update(TABLE, values,
                COLUMN_ID + " IN (SELECT " + COLUMN_ID + " FROM " + TABLE
                        + " WHERE " + COLUMN_PENDING + " = 0 ORDER BY " + COLUMN_ID + " LIMIT ?)",
                new String[]{String.valueOf(max)});
    }

    /**
     * Deletes the sent batch.
     */
    public synchronized void deletePending() {
        helper.getWritableDatabase().delete(TABLE, COLUMN_PENDING + " = 1", null);
    }

    /**
     * Returns the pending rows to the queue; after deletePending there are none.
     */
    public synchronized void releasePending() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PENDING, 0);
        helper.getWritableDatabase().update(TABLE, values, COLUMN_PENDING + " = 1", null);
    }

    private static final class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Queued logs are disposable: a schema change starts an empty table.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            createTable(db);
        }
    }
}
