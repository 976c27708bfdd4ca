package com.dalteno.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalteno.stubserver.StubServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * The stub server for tests: one per JVM (kept across Robolectric sandboxes through a system
 * property), with the app pointed at it.
 */
public class TestServer {
    /** Surefire's run listener: starts the server and points the app at it before any test class loads. */
    public static class Starter extends RunListener {
        @Override
        public void testRunStarted(Description description) {
            url();
        }
    }

    /** Every seed user's password. */
    public static final String PASSWORD = "dalteno1";

    /** Starts the server once, points ApiUtils at it (call before app classes load), returns its base URL. */
    public static synchronized String url() {
        String url = System.getProperty("dalteno.stubUrl");
        if (url == null) {
            url = "http://127.0.0.1:" + StubServer.start(0).getPort();
            System.setProperty("dalteno.stubUrl", url);
        }
        System.setProperty("dalteno.mainUrl", url);
        System.setProperty("dalteno.imgUrl", url);
        return url;
    }

    /**
     * Runs the main looper, its clock 10 ms on each turn (delayed posts and layout passes run too),
     * until done holds; fails after 30 s.
     */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.nanoTime() + 30_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.call()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            Thread.sleep(10);
        }
    }

    /** A signed-in token: logs a seed user in, or registers a new user with that e-mail. */
    public static String token(String email) {
        Reply r = post("/api/useraction/login", null, "email", email, "password", PASSWORD);
        if (r.code != 200) {
            r = post("/api/useraction/register", null, "email", email, "password", PASSWORD);
        }
        return r.get("token");
    }

    /** Posts a JSON object of the given key, value pairs, with the token as bearer if not null. */
    public static Reply post(String path, String token, Object... fields) {
        JsonObject body = new JsonObject();
        for (int i = 0; i < fields.length; i += 2) {
            body.add((String) fields[i], new Gson().toJsonTree(fields[i + 1]));
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) in.transferTo(bytes);
            return new Reply(code, bytes.toString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A reply's status and JSON. */
    public static class Reply {
        public final int code;
        public final JsonElement json;

        Reply(int code, String body) {
            this.code = code;
            this.json = body.isEmpty() ? null : JsonParser.parseString(body);
        }

        /** A top-level field of an object reply as text, or null. */
        public String get(String key) {
            JsonElement e = json != null && json.isJsonObject() ? json.getAsJsonObject().get(key) : null;
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }
}
