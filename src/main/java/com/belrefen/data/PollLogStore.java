/*
 * Keeps poll log entries in a BatchStore table named poll_logs in openback_polls.db, with one text
 * column. A sender marks a batch with markPending and reads it through queryPending and readLog.
 * After a good upload it calls deletePending; after a failed one it calls releasePending, so those
 * rows can join a later batch.
 */
package com.belrefen.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrefen.util.BatchStore;

/**
 * Poll log entries waiting for upload, one JSON text per row. An upload marks a batch as pending,
 * sends the pending rows, then deletes or releases them.
 */
public class PollLogStore {

    private final BatchStore store;

    public PollLogStore(@NonNull Context context) {
        // The last argument is the column definition; insert and readLog use the same column name,
        // log.
        store = new BatchStore(context, "openback_polls.db", "poll_logs", "log TEXT");
    }

    /**
     * The pending rows, oldest first. The caller closes the cursor.
     */
    @NonNull
    public Cursor queryPending() {
        return store.queryBatch();
    }

    /**
     * The log text of the cursor's current row.
     */
    @Nullable
    public String readLog(@NonNull Cursor cursor) {
        // getColumnIndexOrThrow throws when the cursor lacks the log column instead of reading a
        // wrong index.
        return cursor.getString(cursor.getColumnIndexOrThrow("log"));
    }

    public void insert(@NonNull String log) {
        ContentValues values = new ContentValues();
        values.put("log", log);
        store.insert(values);
    }

    /**
     * All rows, pending or not.
     */
    public long getCount() {
        // Counts pending rows too, so it gives the whole backlog, not the size of the next batch.
        return store.count();
    }

    public void clear() {
        store.clear();
    }

    /**
     * Marks up to max rows that are not yet pending, oldest first, and returns how many it
     * marked.
     */
    public int markPending(int max) {
        return store.markBatch(max);
    }

    public void deletePending() {
        store.deleteBatch();
    }

    public void releasePending() {
        store.releaseBatch();
    }
}
