/*
 * Keeps string settings in one private preferences file, "pay_prefs", opened by name through the
 * given Context on every call.
 */
package com.galranex.pay.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String preferences, all in one file.
 */
public class SharedUtils {
    private static final String NAME = "pay_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getStringPrefs(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void setStringPrefs(Context context, String key, String value) {
        // commit writes synchronously on the calling thread; its success flag is dropped.
        prefs(context).edit().putString(key, value).commit();
    }

    public static void clear(Context context) {
        // Removes every key in the file, not only session values.
        prefs(context).edit().clear().commit();
    }
}
