package com.belrefen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

/**
 * Goal logs waiting for upload. The columns carry GoalsManager.GoalLog's field names, which are
 * also the uploaded JSON keys. A send reserves a batch, uploads the reserved rows, then deletes
 * them on success or releases them, so goals logged meanwhile wait for the next send.
 */
public class GoalLogStore {

    private static final String DATABASE_NAME = "openback_goals.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE = "goal_logs";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_RESERVED = "reserved";

    private final SQLiteOpenHelper helper;

    public GoalLogStore(@NonNull Context context) {
        helper = new Helper(context);
    }

    private static void createTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
                + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "AppGoalValue REAL, "
                + "DirectGoal INTEGER, "
                + "GoalCode TEXT, "
                + "GoalTimestamp INTEGER, "
                + "SdkCampaignId INTEGER, "
                + "StepNo INTEGER, "
                + "WithinTimeFrame INTEGER, "
                + "TimeSinceNotification INTEGER, "
                + "Currency TEXT, "
                + COLUMN_RESERVED + " INTEGER DEFAULT 0)");
    }

    /**
     * The reserved rows, oldest first. The caller closes the cursor.
     */
    @NonNull
    public synchronized Cursor queryLogs() {
        return helper.getReadableDatabase().query(TABLE, null, COLUMN_RESERVED + " = 1",
                null, null, null, COLUMN_ID + " ASC");
    }

    /**
     * Adds one log, not reserved. The keys of values are the GoalLog column names.
     */
    public synchronized void insert(@NonNull ContentValues values) {
        helper.getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * All rows, reserved or not.
     */
    public synchronized long count() {
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), TABLE);
    }

    public synchronized void clear() {
        helper.getWritableDatabase().delete(TABLE, null, null);
    }

    /**
     * Reserves up to max rows not yet reserved, oldest first, and returns how many it reserved.
     */
    public synchronized int reserve(int max) {
        if (max <= 0) {
            return 0;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_RESERVED, 1);
        return helper.getWritableDatabase().update(TABLE, values,
                COLUMN_ID + " IN (SELECT " + COLUMN_ID + " FROM " + TABLE
                        + " WHERE " + COLUMN_RESERVED + " = 0 ORDER BY " + COLUMN_ID + " LIMIT ?)",
                new String[]{String.valueOf(max)});
    }

    /**
     * Deletes the reserved rows once they were uploaded.
     */
    public synchronized void deleteSent() {
        helper.getWritableDatabase().delete(TABLE, COLUMN_RESERVED + " = 1", null);
    }

    /**
     * Returns the reserved rows to the queue.
     */
    public synchronized void release() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_RESERVED, 0);
        helper.getWritableDatabase().update(TABLE, values, COLUMN_RESERVED + " = 1", null);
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
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            createTable(db);
        }
    }
}
