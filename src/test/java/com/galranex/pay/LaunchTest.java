/*
 * Checks that the launcher intent opens LoginActivity, that the application object is
 * MyAppLication, and that the staff choice on the login screen starts LoginAccountActivity. It
 * runs on RobolectricTestRunner directly rather than through AppTest.
 */
package com.galranex.pay;

import android.app.Activity;
import android.content.Intent;

import com.galranex.pay.activity.LoginAccountActivity;
import com.galranex.pay.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherShowsLoginChoicesAndStaffChoiceOpensAccountLogin() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyAppLication);

        // The launch intent itself starts the screen, just as the launcher would.
        Activity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertTrue(login.findViewById(R.id.ll_login).isShown());
        login.findViewById(R.id.ll_staff_login).performClick();

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginAccountActivity.class.getName(), next.getComponent().getClassName());
    }
}
