/*
 * Writes debug-level text to the Android log under one fixed tag.
 */
package jp.dalvavel.util;

import android.util.Log;

//================================================================
public class DebugLog {
    private static final String TAG = "dalvavel";

    public static void print(String text) {
        Log.d(TAG, text);
    }
} // end of DebugLog
