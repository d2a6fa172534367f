/*
 * Thin static wrappers that pass tag and message straight to android.util.Log at debug or error
 * level.
 */
package com.obnomex.baseapp;

import android.util.Log;

/**
 * Log output of the login code.
 */
public class LogCat {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
