package com.galranex.pay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galranex.pay.util.SharedUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the backend stand-in (started by Maven, see README) is reset to a seed before each
 * test; helpers wait for the app's asynchronous answers and follow the screens it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String API = "http://api.example/";
    /** The backend's Uapi, which answers over https only. */
    protected static final String UAPI = "https://api.example/index.php/Uapi/index/index/do/";

    @Before
    public void resetBackend() throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", 80)) {
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(200);
            }
        }
        seed(defaultSeed());
        // FileProvider keeps the storage roots of the first test that used it; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The default seed, stubs/server/seed.json, for a test to change before handing it to {@link #seed}. */
    protected static JsonObject defaultSeed() throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    protected static void seed(JsonObject seed) throws Exception {
        assertEquals(200, request("POST", API + "__seed", seed.toString()).code);
    }

    /** The next request of the backend's controller/action fails: code 500 as a server error, others as that answer code. */
    protected static void failNext(String api, int code) throws Exception {
        assertEquals(200, request("POST", API + "__fail?api=" + api + "&code=" + code, "").code);
    }

    /** Opens a URL as the outside world would (the merchant's Alipay app, a customer's phone). */
    protected static Answer open(String url) throws Exception {
        return request("GET", url, null);
    }

    protected static Answer request(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Answer a = new Answer();
        a.code = c.getResponseCode();
        InputStream in = a.code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) in.transferTo(bytes);
        a.body = bytes.toString("UTF-8");
        return a;
    }

    protected static class Answer {
        public int code;
        public String body;
    }

    /** Runs the main looper until the condition holds (the app's HTTP answers arrive on it). */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits until the app has its answer: the loading dialog it showed is closed. */
    protected static void answered() {
        waitUntil("the answer", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Lets the app's delayed work and answers run for about n seconds of its clock. */
    protected static void idleSeconds(int n) throws InterruptedException {
        for (int i = 0; i < n * 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(60);
        }
    }

    protected static void waitForToast(String text) {
        waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits for the activity to start another one, checks its class and creates it as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent[] started = new Intent[1];
        waitUntil(cls.getSimpleName() + " to start", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(started[0].getComponent());
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }

    /** Stores an owner session for the merchant of the seed, with the token the seed gives it. */
    protected static void ownerSession(JsonObject seed) {
        JsonObject m = seed.getAsJsonObject("merchant");
        SharedUtils.setStringPrefs(RuntimeEnvironment.getApplication(), "uid", m.get("uid").getAsString());
        SharedUtils.setStringPrefs(RuntimeEnvironment.getApplication(), "user_id", m.get("user_id").getAsString());
        SharedUtils.setStringPrefs(RuntimeEnvironment.getApplication(), "token", m.get("token").getAsString());
        SharedUtils.setStringPrefs(RuntimeEnvironment.getApplication(), "login", "login");
    }

    /** A seed whose merchant is authorised and holds the token "owner-token"; stored as the owner's session. */
    protected static JsonObject loggedInOwner() throws Exception {
        JsonObject seed = defaultSeed();
        seed.getAsJsonObject("merchant").addProperty("token", "owner-token");
        seed.getAsJsonObject("merchant").addProperty("app_auth_token", "app-auth");
        seed(seed);
        ownerSession(seed);
        return seed;
    }

    /** The view of the id in an activity, dialog or view; id 0 is the view itself. */
    protected static View view(Object in, int id) {
        return in instanceof Activity ? ((Activity) in).findViewById(id) : in instanceof Dialog ? ((Dialog) in).findViewById(id)
                : id == 0 ? (View) in : ((View) in).findViewById(id);
    }

    protected static String text(Object in, int id) {
        return ((TextView) view(in, id)).getText().toString();
    }

    /** The texts of the visible text views, in screen order. */
    protected static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** The text of the QR code the image shows, once it shows one. */
    protected static String qr(ImageView img) throws Exception {
        waitUntil("QR code", () -> img.getDrawable() instanceof BitmapDrawable);
        Bitmap b = ((BitmapDrawable) img.getDrawable()).getBitmap();
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }

    /** A finger put down on the view at (x, y), moved in four steps to (toX, toY) and lifted. */
    protected static void drag(View v, float x, float y, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + (toX - x) * i / 4, y + (toY - y) * i / 4, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /** An order for a seed: status "1" is paid, "-4" refunded; addtime 0 or below is seconds before now. */
    protected static JsonObject order(String id, String goods, String amount, String status, long addtime) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("goods", goods);
        o.addProperty("total_amount", amount);
        o.addProperty("status", status);
        o.addProperty("addtime", addtime);
        return o;
    }
}
