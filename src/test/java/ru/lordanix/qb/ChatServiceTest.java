package ru.lordanix.qb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.gson.JsonObject;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.model.QBUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import ru.lordanix.Stub;
import ru.lordanix.activity.main.BaseActivity;
import ru.lordanix.cache.ChatCache;
import ru.lordanix.fragment.AbsFragment;
import ru.lordanix.model.Chat;
import ru.lordanix.model.ChatMessage;
import ru.lordanix.utils.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {
    private TestActivity activity;
    private int myId;

    public static class TestActivity extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            root.setId(View.generateViewId());
            setContentView(root);
            getSupportFragmentManager().beginTransaction().add(root.getId(), new TestFragment()).commitNow();
        }
    }

    public static class TestFragment extends AbsFragment {
        boolean loggedIn;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return new FrameLayout(getActivity());
        }

        @Override
        protected void onLoggedInQB() {
            loggedIn = true;
        }
    }

    /** The stored user's chat login, started by BaseActivity, reaches the fragment's onLoggedInQB. */
    @Before
    public void setUp() throws Exception {
        Stub.start();
        String login = "7999" + System.nanoTime() % 10000000;
        myId = Stub.qbSignUp(login);
        QBUser user = new QBUser(login, login);
        user.setId(myId);
        Prefs prefs = Prefs.with(RuntimeEnvironment.getApplication(), true);
        prefs.saveUser(user);
        prefs.apply();

        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        final TestFragment fragment = (TestFragment) activity.getSupportFragmentManager().getFragments().get(0);
        Stub.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return fragment.loggedIn;
            }
        });
    }

    @After
    public void tearDown() {
        ChatService.getInstance().logout();
    }

    @Test
    public void loginReachesFragment() {
        assertTrue(ChatService.getInstance().isLoggedIn());
        assertEquals(Integer.valueOf(myId), ChatService.getInstance().getUserId());
    }

    @Test
    public void incomingPrivateMessageIsCachedAndBroadcast() throws Exception {
        String login = "7888" + System.nanoTime() % 10000000;
        int otherId = Stub.qbSignUp(login);

        final Chat[] chat = new Chat[1];
        QBChatService.getInstance().getPrivateChatManager().createDialog(otherId, new QBEntityCallbackImpl<QBDialog>() {
            @Override
            public void onSuccess(QBDialog dialog, Bundle params) {
                chat[0] = ChatCache.getInstance().saveDialog(dialog, ChatService.getInstance().getCurrentUser(activity));
            }
        });
        Stub.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return chat[0] != null;
            }
        });

        final Intent[] received = new Intent[1];
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent;
            }
        }, new IntentFilter("qb_message"));

        JsonObject message = new JsonObject();
        message.addProperty("recipient_id", myId);
        message.addProperty("body", "hello");
        message.addProperty("markable", true);
        JsonObject properties = new JsonObject();
        properties.addProperty("CELL_TYPE_KEY", ChatMessage.CellType.TEXT.getLabelValue());
        message.add("properties", properties);
        Stub.http("POST", "/qb/chat/message", message, "QB-Token: " + Stub.qbChatLogin(otherId, login));

        Stub.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received[0] != null;
            }
        });
        QBChatMessage qbMessage = (QBChatMessage) received[0].getSerializableExtra("qb_message");
        assertEquals("hello", qbMessage.getBody());
        assertEquals(chat[0].dialogId, received[0].getStringExtra("dialog"));
        ChatMessage sent = received[0].getParcelableExtra("message");
        assertEquals(chat[0].id, sent.chatId);
        ChatMessage cached = ChatCache.getInstance().loadChatMessage(qbMessage.getId());
        assertEquals("hello", cached.body);
        assertEquals(otherId, cached.senderId);
    }
}
