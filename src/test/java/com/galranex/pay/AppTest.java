package com.galranex.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.galranex.pay.util.SharedUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
}
