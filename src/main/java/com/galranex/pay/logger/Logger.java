/*
 * Writes every message at error level under the single tag "Logger".
 */
package com.galranex.pay.logger;

import android.util.Log;

public class Logger {
    private static final String TAG = "Logger";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
