package ru.lordanix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quickblox.users.model.QBUser;

import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.lordanix.R;
import ru.lordanix.Stub;
import ru.lordanix.activity.main.MainActivity;
import ru.lordanix.activity.registration.HelloActivity;
import ru.lordanix.utils.Prefs;
import stubserver.StubServer;

/** The start (job 1). The fresh-install run also prints the first screen's texts and writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private static StubServer server;

    @BeforeClass public static void startServer() throws Exception {
        server = Stub.start();
        System.out.println("stub server at " + server.url());
    }

    @AfterClass public static void stopServer() { Stub.stop(); }

    private static Intent start() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(start.isFinishing());
        return shadowOf(start).getNextStartedActivity();
    }

    @Test public void freshInstallLandsOnWelcome() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        Intent next = start();
        assertEquals(HelloActivity.class.getName(), next.getComponent().getClassName());
        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View root = hello.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("first screen (" + hello.getClass().getSimpleName() + ") shows:" + texts);
        assertTrue(texts.toString().contains(hello.getString(R.string.activity_hello_agree_text2)));
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("target/start.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("screenshot " + root.getWidth() + "x" + root.getHeight() + ": target/start.png");
    }

    @Test public void storedSessionLandsOnMainWithFourTabs() throws Exception {
        String qbSession = post("/qb/session", "{}", null).get("token").getAsString();
        int qbId = post("/qb/users", "{\"login\":\"79990000001\",\"password\":\"79990000001\",\"full_name\":\"Anna\",\"phone\":\"+7 999 000-00-01\"}", qbSession).get("id").getAsInt();
        String token = server.addUser("+79990000001", "Anna", qbId);
        QBUser user = new QBUser("79990000001", "79990000001");
        user.setId(qbId);
        user.setFullName("Anna");
        user.setPhone("+7 999 000-00-01");
        Prefs prefs = Prefs.with(RuntimeEnvironment.getApplication(), true);
        prefs.save(Prefs.TOKEN, token);
        prefs.saveUser(user);
        prefs.apply();
        Intent next = start();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(4, ((ViewPager) main.findViewById(R.id.view_pager)).getAdapter().getCount());
        for (int id : new int[]{R.id.tab_bar_container_chat, R.id.tab_bar_container_favorites, R.id.tab_bar_container_contacts, R.id.tab_bar_container_settings}) {
            assertTrue(main.findViewById(id).isShown());
        }
    }

    /** A second party's call to the stub server (here: the chat sign-up that the profile step makes). */
    private static JsonObject post(String path, String json, String qbToken) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (qbToken != null) c.setRequestProperty("QB-Token", qbToken);
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        try (InputStreamReader r = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) { return JsonParser.parseReader(r).getAsJsonObject(); }
    }

    private static void collectTexts(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append("\n  ").append(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
    }
}
