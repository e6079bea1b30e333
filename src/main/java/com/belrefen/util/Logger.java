/*
 * Three level-gated wrappers over android.util.Log that share one mutable static threshold.
 * Example: with level 2, debug (1) is dropped because 2 <= 1 fails, while info (2) and error (4)
 * are written.
 */
package com.belrefen.util;

import android.util.Log;

/**
 * The SDK's log output, under the tag "OpenBack". A message prints only when {@link #level} is at
 * or below the message's own level, so the default of 4 (OpenBack.LOG_LEVEL_ERROR) prints errors
 * only and 5 (LOG_LEVEL_NONE) prints nothing.
 */
public final class Logger {

    private static final String TAG = "OpenBack";

    private static final int DEBUG = 1;
    private static final int INFO = 2;
    private static final int ERROR = 4;

    /**
     * 0 verbose, 1 debug, 2 info, 3 warn, 4 error, 5 none. Set through OpenBack.setDebugLogLevel.
     */
    public static int level = ERROR;

    private Logger() {
    }

    public static void debug(String message) {
        if (level <= DEBUG) {
            // String.valueOf turns a null message into the text "null" before it reaches Log.
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void info(String message) {
        if (level <= INFO) {
            Log.i(TAG, String.valueOf(message));
        }
    }

    public static void error(String message) {
        if (level <= ERROR) {
            Log.e(TAG, String.valueOf(message));
        }
    }
}
