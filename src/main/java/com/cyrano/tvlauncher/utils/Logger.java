/*
 * Thin wrapper over android.util.Log for debug messages.
 */
package com.cyrano.tvlauncher.utils;

import android.util.Log;

public class Logger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
