/*
 * Robolectric tests of sign-in and session handling: merchant login through Alipay, authorising a
 * store by QR code, staff login by account and password, ending a session on a rejected token or a
 * logout, double back-press to close, RSA2 signing of the auth info, and filtering of Alipay auth
 * answers. Each test sets server state through the inherited seed helpers and drives real
 * activities by clicking their views. It then checks the next started activity, toasts, dialogs
 * and the string preferences read through pref. Preferences outlive each login attempt, so steps
 * that expect an empty token first clear them with SharedUtils.clear.
 */
package com.galranex.pay;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galranex.pay.activity.AccreditActivity;
import com.galranex.pay.activity.EditActivity;
import com.galranex.pay.activity.LoginAccountActivity;
import com.galranex.pay.activity.LoginActivity;
import com.galranex.pay.activity.MyMainActivity;
import com.galranex.pay.alipay.AliPayLogin;
import com.galranex.pay.alipay.OrderInfoUtil2_0;
import com.galranex.pay.fragment.UserFragment;
import com.galranex.pay.text.Login;
import com.galranex.pay.util.SharedUtils;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTest {

    @Test
    public void merchantLogsInWithAlipay() throws Exception {
        // The merchant gets an app_auth_token before the first login, so the first Alipay login is
        // expected to go straight through to the main screen.
        JsonObject seed = defaultSeed();
        JsonObject m = seed.getAsJsonObject("merchant");
        m.addProperty("app_auth_token", "app-auth");
        seed(seed);
        LoginActivity login = merchantLogin();
        // The wait uses peekNextStartedActivity, which leaves the intent in place for the
        // getNextStartedActivity assertion below to consume.
        waitUntil("the main screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(MyMainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1", pref("uid"));
        assertEquals("2088102000000001", pref("user_id"));
        assertFalse(pref("token").isEmpty());
        assertTrue(login.isFinishing());

        // The key is kept so it can be restored later; blanking rsaprivatekey makes the login stop
        // at a warning alert instead of reaching the main screen.
        String key = m.get("rsaprivatekey").getAsString();
        m.addProperty("rsaprivatekey", "");
        seed(seed);
        // Clearing preferences removes the token from the successful login, so the empty-token
        // assertion below reflects only this attempt.
        SharedUtils.clear(app());
        LoginActivity again = merchantLogin();
        waitUntil("警告", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("警告", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Sleeping and then draining the main looper gives any late activity start time to appear
        // before the test asserts that none happened.
        idle(300);
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals("", pref("token"));

        m.addProperty("rsaprivatekey", key);
        seed(seed);
        SharedUtils.clear(app());
        // With answer false, the helper returns as soon as the alipay preference arrives, before
        // the Alipay answer is handled, so the pid change below reaches the server in between.
        merchantLogin(false);
        // The merchant's Alipay id changes on the server while Alipay answers: the server refuses the code.
        m.addProperty("pid", "2088102000000008");
        seed(seed);
        waitForToast("授权失败，请重新登录");
        assertEquals("", pref("token"));
    }

    @Test
    public void merchantAuthorisesTheStoreByQrCode() throws Exception {
        LoginActivity login = merchantLogin();
        AccreditActivity acc = next(login, AccreditActivity.class);
        // AccreditActivity first starts a runtime permission request, which is checked before the
        // QR bitmap is read.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(acc).getNextStartedActivity().getAction());
        String qr = qr(acc.findViewById(R.id.iv_code));
        assertEquals(API + "__authorize?merchant=2088102000000009&uid=1", qr);

        acc.findViewById(R.id.tv_keep).performClick();
        // Saving writes exactly one file into DCIM, named A plus 14 digits; the bytes FF D8 at its
        // start are the JPEG start-of-image marker.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "DCIM").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("A\\d{14}\\.jpg"));
        byte[] jpeg = Files.readAllBytes(saved[0].toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals("保存后，打开\n支付宝 -> 扫一扫 -> 相册\n选中二维码即可扫码授权", ShadowToast.getTextOfLatestToast());

        // Pressing next before the QR is opened only gives a toast asking for the scan; open(qr)
        // then plays the scan, and the second press reaches the main screen.
        acc.findViewById(R.id.tv_next).performClick();
        waitForToast("请用支付宝扫码授权");
        assertEquals(200, open(qr).code);
        acc.findViewById(R.id.tv_next).performClick();
        next(acc, MyMainActivity.class);
        assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
        assertEquals("login", pref("login"));
    }

    @Test
    public void staffLogsInFromTheLoginScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.ll_staff_login).performClick();
        LoginAccountActivity account = next(login, LoginAccountActivity.class);
        // "staff" has 5 characters and "12345" has 5 digits, so each fails the 6-character minimum
        // without a server call; the wrong password needs a server answer, hence waitForToast.
        staffLogin(account, "staff", "123456");
        assertEquals("账号至少为6位", ShadowToast.getTextOfLatestToast());
        staffLogin(account, "staff01", "12345");
        assertEquals("密码至少为6位", ShadowToast.getTextOfLatestToast());
        staffLogin(account, "staff01", "654321");
        waitForToast("登录失败");
        staffLogin(account, "staff01", "123456");
        MyMainActivity main = next(account, MyMainActivity.class);
        assertTrue(Login.isStaff(app()));
        assertEquals("101", pref("eid"));
        assertEquals("1", pref("uid"));
        assertFalse(pref("token").isEmpty());
        View user = userTab(main);
        // For a staff login, the user tab hides all three of these owner rows.
        for (int id : new int[]{R.id.ll_huaBei, R.id.ll_bill, R.id.ll_staff}) {
            assertEquals(View.GONE, user.findViewById(id).getVisibility());
        }
        assertEquals("小王", ((TextView) user.findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void sessionEndsOnRejectedTokenAndOnLogout() throws Exception {
        loggedInOwner();
        // A stale token makes the main screen's server call be rejected, which finishes
        // MyMainActivity, opens LoginActivity and clears uid.
        SharedUtils.setStringPrefs(app(), "token", "stale");
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class).setup().get();
        LoginActivity login = next(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        assertEquals("", pref("uid"));

        login.findViewById(R.id.ll_staff_login).performClick();
        LoginAccountActivity account = next(login, LoginAccountActivity.class);
        staffLogin(account, "staff01", "123456");
        main = next(account, MyMainActivity.class);
        // Logging out goes through the user row to EditActivity, whose home button closes both
        // screens and returns to login.
        userTab(main).findViewById(R.id.ll_user).performClick();
        EditActivity edit = next(main, EditActivity.class);
        edit.findViewById(R.id.tv_home).performClick();
        login = next(edit, LoginActivity.class);
        assertTrue(edit.isFinishing() && main.isFinishing());
        // Concatenating the three preferences checks in one assertion that staff, eid and token
        // are all empty.
        assertEquals("", pref("staff") + pref("eid") + pref("token"));

        // The owner then logs in again through the Alipay route, so the staff flag must be off and
        // the owner-only staff row visible.
        login.findViewById(R.id.ll_login).performClick();
        main = next(login, MyMainActivity.class);
        assertFalse(Login.isStaff(app()));
        View user = userTab(main);
        waitUntil("the owner's name", () -> ((TextView) user.findViewById(R.id.tv_name)).getText().toString().equals("小店"));
        assertEquals(View.VISIBLE, user.findViewById(R.id.ll_staff).getVisibility());
    }

    @Test
    public void secondBackPressWithinTwoSecondsCloses() throws Exception {
        loggedInOwner();
        // Each of the three screens must show the exit toast on the first back press and finish
        // only on the second one.
        for (Class<? extends Activity> c : Arrays.asList(LoginActivity.class, MyMainActivity.class, AccreditActivity.class)) {
            Activity a = Robolectric.buildActivity(c).setup().get();
            // Resetting toasts makes the assertion read this screen's toast rather than one left
            // from an earlier screen.
            ShadowToast.reset();
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void authInfoIsSignedWithRsa2InBuildOrder() throws Exception {
        String key = defaultSeed().getAsJsonObject("merchant").get("rsaprivatekey").getAsString();
        // The test rebuilds the merchant's RSA private key from its Base64 PKCS#8 form to get the
        // modulus and public exponent for verifying.
        RSAPrivateCrtKey pk = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
        Map<String, String> map = OrderInfoUtil2_0.buildAuthInfoMap("2088102000000009", "2021000000000001", AliPayLogin.TARGET_ID, true);
        // buildOrderParam joins the pairs in the map's build order, with app_id right after
        // method.
        assertEquals("apiname=com.alipay.account.auth&method=alipay.open.auth.sdk.code.get&app_id=2021000000000001"
                + "&app_name=mc&biz_type=openservice&pid=2088102000000009&product_id=APP_FAST_LOGIN&scope=kuaijie"
                + "&target_id=YOUR_TARGET_ID&auth_type=AUTHACCOUNT&sign_type=RSA2", OrderInfoUtil2_0.buildOrderParam(map));
        String sign = OrderInfoUtil2_0.getSign(map, key, true);
        assertTrue(sign.startsWith("sign="));
        Signature v = Signature.getInstance("SHA256withRSA");
        v.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(pk.getModulus(), pk.getPublicExponent())));
        // The signed text is the same pairs sorted by key, so the signature covers a different
        // ordering than the order string above.
        v.update(("apiname=com.alipay.account.auth&app_id=2021000000000001&app_name=mc&auth_type=AUTHACCOUNT"
                + "&biz_type=openservice&method=alipay.open.auth.sdk.code.get&pid=2088102000000009"
                + "&product_id=APP_FAST_LOGIN&scope=kuaijie&sign_type=RSA2&target_id=YOUR_TARGET_ID").getBytes(UTF_8));
        // The first 5 characters, "sign=", are dropped, then the rest is URL-decoded and
        // Base64-decoded before verifying.
        assertTrue(v.verify(Base64.getDecoder().decode(URLDecoder.decode(sign.substring(5), "UTF-8"))));
    }

    @Test
    public void refusedOrCancelledAuthGivesNoCallback() throws Exception {
        Activity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AliPayLogin pay = new AliPayLogin(a);
        List<String> codes = new ArrayList<>();
        pay.setListener(codes::add);
        // Reflection reaches the private mHandler so answers can be posted without running the
        // Alipay auth flow.
        Field f = AliPayLogin.class.getDeclaredField("mHandler");
        f.setAccessible(true);
        Handler h = (Handler) f.get(pay);
        // A 6001 status, a 4000 status, and a 9000 status whose result says success=false all give
        // no callback; only 9000 with success=true and result_code 200 passes auth_code abc.
        authAnswer(h, "6001", null);
        authAnswer(h, "4000", "success=false&result_code=202");
        authAnswer(h, "9000", "success=false&result_code=1005&auth_code=x");
        assertTrue(codes.isEmpty());
        authAnswer(h, "9000", "success=true&result_code=200&auth_code=abc");
        assertEquals(Arrays.asList("abc"), codes);
    }

    /** Hands AliPayLogin an auth answer as its auth thread does. */
    private static void authAnswer(Handler h, String status, String result) {
        Map<String, String> r = new HashMap<>();
        r.put("resultStatus", status);
        r.put("result", result);
        // The result map goes as the message object with what 2, and idling the main looper runs
        // the handler before the helper returns.
        h.sendMessage(h.obtainMessage(2, r));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LoginActivity merchantLogin() throws InterruptedException {
        return merchantLogin(true);
    }

    /** Taps the Alipay login; when !answer, runs the main looper only until the config has come. */
    private static LoginActivity merchantLogin(boolean answer) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.ll_login).performClick();
        // The loop is capped at 15 seconds, so a config that never arrives ends the wait instead
        // of hanging the test.
        long end = System.currentTimeMillis() + 15000;
        while (!answer && pref("alipay").isEmpty() && System.currentTimeMillis() < end) {
            // Sleeping while the looper is idle lets background work post its results; running one
            // task at a time lets the loop stop right after the preference appears.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return login;
    }

    private static void staffLogin(Activity account, String name, String password) {
        ((EditText) account.findViewById(R.id.et_account)).setText(name);
        ((EditText) account.findViewById(R.id.et_password)).setText(password);
        account.findViewById(R.id.tv_login).performClick();
    }

    /**
     * The tab is selected by clicking the parent of icon_user; the fragment list is then searched
     * for a UserFragment, and an AssertionError is thrown if none is found.
     */
    private static View userTab(MyMainActivity main) {
        ((View) main.findViewById(R.id.icon_user).getParent()).performClick();
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof UserFragment) return f.getView();
        }
        throw new AssertionError("no user tab");
    }

    /**
     * Sleeping in real time lets background threads post their results before the main looper is
     * drained; an interrupt is rethrown unchecked.
     */
    private static void idle(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A missing key reads as an empty string, so equality with "" also covers preferences that
     * were removed.
     */
    private static String pref(String key) {
        return SharedUtils.getStringPrefs(app(), key, "");
    }
}
