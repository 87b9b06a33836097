/*
 * Logs through android.util.Log; String.valueOf turns a null message into "null", so Log never
 * receives null. logInfoTag uses the caller's tag instead of "loan".
 */
package com.fennotix.loan.tool;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log under one app tag.
 */
public class Logger {
    private static final String TAG = "loan";

    public static void logInfo(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logWarn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void logInfoTag(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }
}
