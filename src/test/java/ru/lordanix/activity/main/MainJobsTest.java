package ru.lordanix.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;

import eu.inloop.qualelor.GcmHelper;
import eu.inloop.qualelor.GcmIntentService;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.lordanix.AddressBook;
import ru.lordanix.R;
import ru.lordanix.Stub;
import ru.lordanix.activity.StartActivity;
import ru.lordanix.cache.ChatCache;
import ru.lordanix.model.Chat;
import ru.lordanix.qb.ChatService;
import ru.lordanix.service.ContactsSyncService;
import ru.lordanix.service.UploadService;
import ru.lordanix.utils.Prefs;
import stubserver.StubServer;

/** Jobs 7-9: expired session, the main screen, push. A registered user starts the app from its launcher. */
@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private int myId;
    private ActivityController<MainActivity> main;

    @Before public void setUp() throws Exception {
        server = Stub.start();
    }

    @After public void tearDown() throws Exception {
        if (main != null) main.pause().stop().destroy();
        Stub.stop();
    }

    /** Job 8: tabs by swipe and by the tab bar, the unread badge, the contacts sync on resume, the upload service after chat login. */
    @Test public void mainScreen() throws Exception {
        myId = Stub.register("79220000001");
        String other = writeFrom("79220000002", "one");
        MainActivity activity = start().get();
        assertTrue(started(ContactsSyncService.class));
        TextView badge = activity.findViewById(R.id.unread_messages);
        Stub.waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
        assertTrue(started(UploadService.class));
        message(other, "two");
        Stub.waitFor(() -> "2".equals(badge.getText().toString()));

        ViewPager pager = activity.findViewById(R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertSelected(activity, 1);
        activity.findViewById(R.id.tab_bar_container_contacts).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertSelected(activity, 2);
        swipe(pager, 0.8f, 0.2f);
        assertEquals(3, pager.getCurrentItem());
        assertSelected(activity, 3);
    }

    /** Job 7: an API answer 401 shows its toast, clears the session, logs out of the chat and returns to the start. */
    @Test public void expiredSessionLogsOut() throws Exception {
        myId = Stub.register("79220000011");
        String token = Prefs.with(app).getString(Prefs.TOKEN);
        start();
        Stub.waitFor(() -> ChatService.getInstance().isLoggedIn() && GcmHelper.getRegistrationId(app).equals(Stub.deviceToken(token)));
        server.expire(token);
        writeFrom("79220000012", "hi");
        Stub.waitFor(() -> Prefs.with(app).getUser() == null);
        Stub.waitFor(() -> app.getString(R.string.retrofit_401_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", Prefs.with(app).getString(Prefs.TOKEN));
        assertFalse(ChatService.getInstance().isLoggedIn());
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        assertTrue((start.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // the same user signs in again on this device: the new session gets the stored push id
        String again = Stub.store("79220000011", myId);
        main.pause().stop().destroy();
        start();
        Stub.waitFor(() -> GcmHelper.getRegistrationId(app).equals(Stub.deviceToken(again)));
    }

    /** Job 7's branch: the 401 may log out while the chat login is still on its way; the next login still happens. */
    @Test public void chatLogsInAfterLogoutDuringLogin() throws Exception {
        Stub.register("79220000031");
        ChatService.getInstance().login(app);
        ChatService.getInstance().logout();
        ChatService.getInstance().login(app);
        Stub.waitFor(() -> ChatService.getInstance().isLoggedIn());
    }

    /** Job 9: the registration id reaches the server; a push with "dialog_id" opens that chat from its notification, one with
     *  "gcm_bundle" the chat with that user: the existing one, or (the app started by the tap) a new one, made once after the chat login. */
    @Test public void push() throws Exception {
        myId = Stub.register("79220000021");
        String token = Prefs.with(app).getString(Prefs.TOKEN);
        String dialogId = message(writeFrom("79220000022", "hi"), "again");
        int contact = Stub.qbSignUp("79220000023");
        server.addUser("+79220000023", "Contact", contact);
        AddressBook.install().add("Contact", "+79220000023", Phone.TYPE_MOBILE);
        start();
        Stub.waitFor(() -> GcmHelper.getRegistrationId(app).equals(Stub.deviceToken(token)));
        Robolectric.buildIntentService(ContactsSyncService.class, new Intent(app, ContactsSyncService.class)).create().handleIntent();
        Chat[] found = {null};
        Stub.waitFor(() -> (found[0] = ChatCache.getInstance().getChatByQBId(dialogId)) != null);

        main.newIntent(tapPush(bundle("dialog_id", dialogId, "message", "again")));
        assertEquals(dialogId, openedChat().dialogId);
        main.newIntent(tapPush(bundle("phone_number", "+79220000022", "custom_data", "{\"quickblox_id\":" + found[0].qbloxUserId + "}")));
        assertEquals(dialogId, openedChat().dialogId);

        // no screen and no chat connection left when the contact's push is tapped
        main.pause().stop().destroy();
        ChatService.getInstance().logout();
        main = Robolectric.buildActivity(MainActivity.class, tapPush(bundle("phone_number", "+79220000023", "custom_data", "{\"quickblox_id\":" + contact + "}"))).setup();
        assertEquals(contact, openedChat().qbloxUserId);
        ChatService.getInstance().logout();
        ChatService.getInstance().login(app);
        Stub.waitFor(() -> ChatService.getInstance().isLoggedIn());
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A second registered user writes to me over the chat backend; returns its chat token. */
    private String writeFrom(String login, String text) throws Exception {
        String token = Stub.peer(login, null).chat;
        message(token, text);
        return token;
    }

    /** Sends a text to me; returns the dialog id. */
    private String message(String token, String text) throws Exception {
        JsonObject m = new JsonObject();
        m.addProperty("recipient_id", myId);
        m.addProperty("body", text);
        m.addProperty("markable", true);
        return Stub.http("POST", "/qb/chat/message", m, "QB-Token: " + token).getAsJsonObject().get("dialog_id").getAsString();
    }

    private ActivityController<MainActivity> start() {
        Intent next = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return main = Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    private boolean started(Class<?> service) {
        for (Intent i : shadowOf(app).getAllStartedServices()) if (service.getName().equals(i.getComponent().getClassName())) return true;
        return false;
    }

    private static void assertSelected(MainActivity main, int tab) {
        int[] stripes = {R.id.tab_bar_stripe_chat, R.id.tab_bar_stripe_favorites, R.id.tab_bar_stripe_contacts, R.id.tab_bar_stripe_settings};
        int[] icons = {R.id.tab_bar_icon_chat, R.id.tab_bar_icon_favorites, R.id.tab_bar_icon_contacts, R.id.tab_bar_icon_settings};
        for (int i = 0; i < 4; i++) {
            assertEquals(i == tab, main.findViewById(stripes[i]).getVisibility() == View.VISIBLE);
            assertEquals(i == tab, main.findViewById(icons[i]).isSelected());
        }
    }

    /** A finger drag across the pager from one fraction of its width to another. */
    private static void swipe(View pager, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.getWidth() * from, y, 0));
        for (int i = 1; i <= 10; i++) {
            float x = pager.getWidth() * (from + (to - from) * i / 10);
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, pager.getWidth() * to, y, 0));
        ShadowLooper.idleMainLooper();
    }

    private static Bundle bundle(String... pairs) {
        Bundle b = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) b.putString(pairs[i], pairs[i + 1]);
        return b;
    }

    /** Delivers a push as the device does (the RECEIVE broadcast), runs the service it starts, taps the notification; returns what the tap starts. */
    private Intent tapPush(Bundle data) throws Exception {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(data));
        ShadowLooper.idleMainLooper();
        List<Intent> services = shadowOf(app).getAllStartedServices();
        Robolectric.buildIntentService(GcmIntentService.class, services.get(services.size() - 1)).create().handleIntent();
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        notifications.get(notifications.size() - 1).contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        return open;
    }

    /** The chat that the main screen opens next. */
    private Chat openedChat() throws Exception {
        Intent[] chat = {null};
        Stub.waitFor(() -> (chat[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(ChatActivity.class.getName(), chat[0].getComponent().getClassName());
        return chat[0].getParcelableExtra("chat");
    }
}
