/*
 * Holds goal logs in a BatchStore table named goal_logs in openback_goals.db until they are
 * uploaded. A send calls reserve and reads the reserved rows with queryLogs. It then calls
 * deleteSent after success, or release after failure, which leaves the rows for a later reserve.
 */
package com.belrefen.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.belrefen.util.BatchStore;

/**
 * Goal logs waiting for upload. The columns carry GoalsManager.GoalLog's field names, which are
 * also the uploaded JSON keys. A send reserves a batch, uploads the reserved rows, then deletes or
 * releases them.
 */
public class GoalLogStore {

    private final BatchStore store;

    public GoalLogStore(@NonNull Context context) {
        // The column names must match the keys of the ContentValues given to insert and the
        // uploaded JSON keys, so renaming one changes the upload.
        store = new BatchStore(context, "openback_goals.db", "goal_logs", "AppGoalValue REAL, "
                + "DirectGoal INTEGER, GoalCode TEXT, GoalTimestamp INTEGER, SdkCampaignId INTEGER, "
                + "StepNo INTEGER, WithinTimeFrame INTEGER, TimeSinceNotification INTEGER, Currency TEXT");
    }

    /**
     * The reserved rows, oldest first. The caller closes the cursor.
     */
    @NonNull
    public Cursor queryLogs() {
        return store.queryBatch();
    }

    public void insert(@NonNull ContentValues values) {
        store.insert(values);
    }

    /**
     * Counts reserved and unreserved rows alike.
     */
    public long count() {
        return store.count();
    }

    public void clear() {
        store.clear();
    }

    /**
     * Reserves up to max rows not yet reserved, oldest first, and returns how many it reserved.
     */
    public int reserve(int max) {
        return store.markBatch(max);
    }

    public void deleteSent() {
        store.deleteBatch();
    }

    public void release() {
        store.releaseBatch();
    }
}
