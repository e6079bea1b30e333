/*
 * Reads typed values from the current row of a cursor by column name, and closes cursors without
 * throwing.
 */
package com.belrefen.util;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Reads columns of the cursor's current row by name. A missing column throws
 * IllegalArgumentException (getColumnIndexOrThrow).
 */
public final class CursorUtils {

    private CursorUtils() {
    }

    public static void closeQuietly(@Nullable Cursor cursor) {
        if (cursor == null) {
            return;
        }
        try {
            // Close errors are swallowed so a finally block can call this without hiding the
            // exception that got it there.
            cursor.close();
        } catch (Exception ignored) {
        }
    }

    public static int getInt(@NonNull Cursor cursor, @NonNull String column) {
        return cursor.getInt(cursor.getColumnIndexOrThrow(column));
    }

    public static long getLong(@NonNull Cursor cursor, @NonNull String column) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(column));
    }

    public static double getDouble(@NonNull Cursor cursor, @NonNull String column) {
        return cursor.getDouble(cursor.getColumnIndexOrThrow(column));
    }

    @Nullable
    public static String getString(@NonNull Cursor cursor, @NonNull String column) {
        // Null when the column holds SQL NULL.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }

    /**
     * True for any non-zero integer value, as SQLite stores booleans.
     */
    public static boolean getBoolean(@NonNull Cursor cursor, @NonNull String column) {
        // Example: 0 gives false, while 1 and -1 both give true.
        return getInt(cursor, column) != 0;
    }
}
