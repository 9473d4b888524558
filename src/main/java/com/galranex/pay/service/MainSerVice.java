package com.galranex.pay.service;

import android.app.Activity;

/**
 * Holds the main screen for code that has no activity of its own at hand.
 */
public class MainSerVice {
    private static Activity activity;

    public static void setActivity(Activity activity) {
        MainSerVice.activity = activity;
    }

    public static Activity getActivity() {
        return activity;
    }
}
