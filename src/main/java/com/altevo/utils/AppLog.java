/*
 * Thin wrappers over android.util.Log under one tag; three methods log only while
 * BoteApp.debugMode is set, and logDebugAlways logs debug output regardless of that flag.
 */
package com.altevo.utils;

import android.util.Log;

import com.altevo.BoteApp;

public class AppLog {

    public static void logDebug(String msg) {
        if (BoteApp.debugMode)
            Log.d("log_tag", msg);
    }

    public static void logVerbose(String msg) {
        if (BoteApp.debugMode)
            Log.v("log_tag", msg);
    }

    public static void logError(String msg) {
        if (BoteApp.debugMode)
            Log.e("log_tag", msg);
    }

    public static void logDebugAlways(String msg) {
        Log.d("log_tag", msg);
    }
}
