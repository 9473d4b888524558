package com.galranex.pay.text;

import android.content.Context;
import android.content.Intent;

import com.galranex.pay.MyAppLication;
import com.galranex.pay.activity.LoginActivity;
import com.galranex.pay.util.SharedUtils;

/**
 * Who is signed in, and leaving the session.
 */
public class Login {

    /**
     * LoginAccountActivity stores "staff" under "staff" for a staff sign-in.
     */
    public static boolean isStaff(Context context) {
        return "staff".equals(SharedUtils.getStringPrefs(context, "staff", ""));
    }

    /**
     * Token rejected by the server: same as a log-out.
     */
    public static void loginError(Context context) {
        logout(context);
    }

    /**
     * Forgets the whole stored session, closes the tracked activities and opens LoginActivity.
     */
    public static void logout(Context context) {
        SharedUtils.clear(context);
        MyAppLication.getInstance().finish();
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
