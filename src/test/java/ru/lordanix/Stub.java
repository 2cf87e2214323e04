package ru.lordanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quickblox.users.model.QBUser;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.lordanix.cache.ChatCache;
import ru.lordanix.cache.UserCache;
import ru.lordanix.model.User;
import ru.lordanix.qb.ChatService;
import ru.lordanix.utils.Prefs;
import stubserver.StubServer;

/**
 * Test fixture: stubs/server in-process, every address property pointing at it, and a second user over plain HTTP.
 * One server per Robolectric sandbox, never stopped: RestClient reads its address once per sandbox (static init),
 * so a server stopped after one test class would leave the next class of the same sandbox without one.
 */
public final class Stub {
    private static StubServer server;
    /** Also run on every round of waitFor: device work that a test does itself (start() clears it). */
    public static Runnable whileWaiting;

    private Stub() {}

    /** Starts the server once, points every address property at it and empties the chat and user caches (call in @Before). */
    public static synchronized StubServer start() throws IOException {
        if (server == null) {
            server = StubServer.start(0);
        }
        String url = server.url();
        for (String name : new String[]{"api_url", "translate_url"}) {
            System.setProperty("ru.lordanix." + name, url);
        }
        for (String name : new String[]{"media_store_url", "files_url", "media_url", "avatars_url", "images_url", "anims_url"}) {
            System.setProperty("ru.lordanix." + name, url + "/");
        }
        System.setProperty("qb.api", url + "/qb");
        // the app's caches are singletons over one database for the whole sandbox: each test starts as a fresh install
        ChatCache.getInstance().clearAll();
        UserCache.getInstance().clearAll();
        whileWaiting = null;
        return server;
    }

    /**
     * Ends the chat connection (also one still on its way), whose state is static in the app and the stand-in, then lets the
     * app's background tasks end and runs what they posted, so that none of it lands in the next test (call in @After).
     */
    public static void stop() throws Exception {
        ChatService.getInstance().logout();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs a chat user up on the backend (login = password) and returns its id. */
    public static int qbSignUp(String login) throws IOException {
        String token = http("POST", "/qb/session", null, null).getAsJsonObject().get("token").getAsString();
        JsonObject user = new JsonObject();
        user.addProperty("login", login);
        user.addProperty("password", login);
        return http("POST", "/qb/users", user, "QB-Token: " + token).getAsJsonObject().get("id").getAsInt();
    }

    /** A user registered as the registration steps leave it: chat user, API session, both stored; returns the chat user's id. */
    public static int register(String login) throws IOException {
        int id = qbSignUp(login);
        store(login, id);
        return id;
    }

    /** A new API session ("Me", phone "+" + login) of the chat user id, stored as the code check leaves it; returns its token. */
    public static String store(String login, int id) {
        String token = server.addUser("+" + login, "Me", id);
        QBUser user = new QBUser(login, login);
        user.setId(id);
        user.setPhone("+" + login);
        user.setFullName("Me");
        Prefs prefs = Prefs.with(RuntimeEnvironment.getApplication(), true);
        prefs.save(Prefs.TOKEN, token);
        prefs.saveUser(user);
        prefs.apply();
        return token;
    }

    /** A second chat user: chat id, chat token, API token, phone. */
    public static class Peer {
        public int id;
        public String chat, api, phone;
    }

    /** A second user with chat and API accounts; a name makes it a synced contact of mine. */
    public static Peer peer(String login, String name) throws IOException {
        Peer p = new Peer();
        p.phone = "+" + login;
        p.id = qbSignUp(login);
        p.chat = qbChatLogin(p.id, login);
        p.api = server.addUser(p.phone, name != null ? name : "", p.id);
        if (name != null) {
            User u = new User();
            u.quickbloxId = p.id;
            u.phoneNumber = p.phone;
            u.userName = name;
            u.isExist = true;
            u.isInContactList = true;
            UserCache.getInstance().saveUserList(Collections.singletonList(u));
        }
        return p;
    }

    /** Polls p's events (which marks what it gets delivered) until a message with that body arrives, then returns it. */
    public static JsonObject message(Peer p, String body) throws Exception {
        JsonObject[] found = {null};
        waitFor(() -> {
            for (JsonElement e : http("GET", "/qb/chat/events?wait=200", null, "QB-Token: " + p.chat).getAsJsonArray()) {
                JsonObject m = e.getAsJsonObject().getAsJsonObject("message");
                if (m != null && body.equals(m.get("body").getAsString())) {
                    found[0] = m;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The push token of an API session, as the server holds it. */
    public static String deviceToken(String session) throws IOException {
        JsonElement t = http("PUT", "/api/v1/users/me", null, "Authorization: Token " + session).getAsJsonObject().getAsJsonObject("session").get("device_token");
        return t == null ? null : t.getAsString();
    }

    /** The chat session token of a signed up user, for /qb/chat/... calls as that user. */
    public static String qbChatLogin(int id, String password) throws IOException {
        JsonObject login = new JsonObject();
        login.addProperty("id", id);
        login.addProperty("password", password);
        return http("POST", "/qb/chat/login", login, null).getAsJsonObject().get("token").getAsString();
    }

    /** A request to the stub server with a JSON body (a String: a form; byte[]: raw); header is "Name: value" or null. Asserts 2xx. */
    public static JsonElement http(String method, String path, Object body, String header) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod(method);
        if (header != null) {
            c.setRequestProperty(header.substring(0, header.indexOf(':')), header.substring(header.indexOf(':') + 1).trim());
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", body instanceof JsonObject ? "application/json"
                    : body instanceof String ? "application/x-www-form-urlencoded" : "application/octet-stream");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body instanceof byte[] ? (byte[]) body : body.toString().getBytes("UTF-8"));
            }
        }
        assertEquals(path, 2, c.getResponseCode() / 100);
        return JsonParser.parseString(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** Runs the main looper, its clock keeping pace, until the condition holds (async answers and SDK events arrive there). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (whileWaiting != null) {
                whileWaiting.run();
            }
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** A finger drag from the right edge of a row to its left. */
    public static void swipeLeft(View row) {
        long t = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f, from = row.getWidth() - 5;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, from - i * row.getWidth() / 20f, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, from - row.getWidth() / 2f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** The device's media store: the platform scans the file that the camera is to fill; this one answers with the file itself. */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
    }
}
