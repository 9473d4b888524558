package com.galranex.pay;

import android.widget.EditText;

import com.galranex.pay.activity.LoginAccountActivity;
import com.galranex.pay.activity.LoginActivity;
import com.galranex.pay.activity.MyMainActivity;
import com.galranex.pay.text.Login;
import com.galranex.pay.util.SharedUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AppTest {

    @Test
    public void staffLogsInFromTheLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.ll_staff_login).performClick();
        LoginAccountActivity account = next(login, LoginAccountActivity.class);
        ((EditText) account.findViewById(R.id.et_account)).setText("staff01");
        ((EditText) account.findViewById(R.id.et_password)).setText("123456");
        account.findViewById(R.id.tv_login).performClick();
        next(account, MyMainActivity.class);
        assertTrue(Login.isStaff(RuntimeEnvironment.getApplication()));
        assertEquals("101", SharedUtils.getStringPrefs(RuntimeEnvironment.getApplication(), "eid", ""));
        assertEquals("1", SharedUtils.getStringPrefs(RuntimeEnvironment.getApplication(), "uid", ""));
    }
}
