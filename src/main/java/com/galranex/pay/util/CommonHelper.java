package com.galranex.pay.util;

import android.content.Context;

import com.galranex.pay.dialog.HttpLoading;

/**
 * One loading dialog at a time. The message is not shown: HttpLoading only spins.
 */
public class CommonHelper {
    private static HttpLoading loading;

    public static void showProgress(Context context, String msg) {
        closeProgress();
        loading = new HttpLoading(context);
    }

    public static void closeProgress() {
        if (loading != null) {
            loading.closeDialog();
            loading = null;
        }
    }
}
