/*
 * Null-tolerant cleanup that swallows every exception from close or delete. A finally block can
 * call both without replacing the result or exception already on its way out.
 */
package com.belrefen.util;

import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.File;

/**
 * Cleanup for finally blocks: both methods accept null and never throw.
 */
public final class IoUtils {

    private IoUtils() {
    }

    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes the file if it exists; a failure is ignored.
     */
    public static void deleteQuietly(@Nullable File file) {
        if (file == null) {
            return;
        }
        try {
            // The boolean result of delete is dropped, so a file that stays on disk is not
            // reported to the caller.
            file.delete();
        } catch (Exception ignored) {
        }
    }
}
