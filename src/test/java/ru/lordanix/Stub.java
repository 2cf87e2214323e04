package ru.lordanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import ru.lordanix.cache.ChatCache;
import ru.lordanix.cache.UserCache;
import ru.lordanix.qb.ChatService;
import stubserver.StubServer;

/**
 * Test fixture: stubs/server in-process, every address property pointing at it, and a second user over plain HTTP.
 * One server per Robolectric sandbox, never stopped: RestClient reads its address once per sandbox (static init),
 * so a server stopped after one test class would leave the next class of the same sandbox without one.
 */
public final class Stub {
    private static StubServer server;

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
        return server;
    }

    /** Ends the chat connection (also one still on its way), whose state is static in the app and the stand-in (call in @After). */
    public static void stop() {
        ChatService.getInstance().logout();
    }

    /** Signs a chat user up on the backend (login = password) and returns its id. */
    public static int qbSignUp(String login) throws IOException {
        String token = http("POST", "/qb/session", null, null).getAsJsonObject().get("token").getAsString();
        JsonObject user = new JsonObject();
        user.addProperty("login", login);
        user.addProperty("password", login);
        return http("POST", "/qb/users", user, "QB-Token: " + token).getAsJsonObject().get("id").getAsInt();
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
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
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
