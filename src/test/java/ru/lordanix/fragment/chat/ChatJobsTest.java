/*
 * Drives the app's real activities end to end under Robolectric against a stub server that is
 * started before each test and stopped after it. The test user acts through views and clicks,
 * while other users are stub peers acting over HTTP with their own tokens. Most checks poll with
 * Stub.waitFor until asynchronous network work shows up in a view or a cache. Each test registers
 * its own number and stores the id in myId, which typing() reads. It then reaches the main screen
 * through main(), which also stores mainController for later pause and resume.
 */
package ru.lordanix.fragment.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBHttp;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.lordanix.R;
import ru.lordanix.Stub;
import ru.lordanix.Stub.Peer;
import ru.lordanix.activity.StartActivity;
import ru.lordanix.activity.main.ChatActivity;
import ru.lordanix.activity.main.ContactDetailsActivity;
import ru.lordanix.activity.main.GroupChatDetailsActivity;
import ru.lordanix.activity.main.MainActivity;
import ru.lordanix.activity.main.SelectContactActivity;
import ru.lordanix.activity.main.SelectMultipleContactsActivity;
import ru.lordanix.cache.ChatCache;
import ru.lordanix.cache.UserCache;
import ru.lordanix.model.Chat;
import ru.lordanix.model.User;
import ru.lordanix.qb.ChatService;
import ru.lordanix.stats.StatsManager;

/** Jobs 10-13 and 20: the chat list, new chats, the chat screen, group details. Other users act over the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Used for string resources and the cache directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test from Stub.register before any helper that reads it, typing() in particular.
     */
    private int myId;
    /**
     * Assigned by main(); the tests pause and resume it to make the main screen refresh.
     */
    private ActivityController<MainActivity> mainController;

    @Before public void setUp() throws Exception {
        // Paired with Stub.stop in tearDown, so the server runs for exactly one test.
        Stub.start();
    }

    @After public void tearDown() throws Exception {
        Stub.stop();
    }

    /** Job 10: cached and refreshed list (login, qb_new_chat, pull, resume), live update with badge, tap, swipe delete, avatar fetched once. */
    @Test public void chatList() throws Exception {
        myId = Stub.register("79230000001");
        Peer ann = Stub.peer("79230000002", "Ann");
        Peer bob = Stub.peer("79230000003", null);
        // Ann sets her avatar before the main screen opens, so the first load of her user should
        // already carry a1.
        Stub.http("PUT", "/api/v1/users/me", "user[avatar_id]=a1", "Authorization: Token " + ann.api);
        // Ann's message is dated 60 seconds (now() counts seconds) before Bob's, so Bob's row is
        // expected first.
        say(ann, "recipient_id", myId, "one", now() - 60);
        say(bob, "recipient_id", myId, "two", now());
        MainActivity main = main();
        ListView list = chatList(main).getView().findViewById(R.id.list_view);
        Stub.waitFor(() -> list.getChildCount() == 2);
        // Bob was registered with no name, so his row shows his number with a leading plus.
        assertEquals("+79230000003", text(list.getChildAt(0), R.id.user_name));
        assertEquals("Ann", text(list.getChildAt(1), R.id.user_name));
        assertEquals("one", text(list.getChildAt(1), R.id.chat_last_message));
        Stub.waitFor(() -> "a1".equals(UserCache.getInstance().getQBloxUser(ann.id).avatarId));

        // a partner without an avatar is asked once: Bob's new avatar comes only with the next refresh (resume)
        idle(1000);
        Stub.http("PUT", "/api/v1/users/me", "user[avatar_id]=b1", "Authorization: Token " + bob.api);
        // Dated 5 seconds ahead so it is the newest message and Ann's row moves to the top.
        say(ann, "recipient_id", myId, "three", now() + 5);
        TextView badge = main.findViewById(R.id.tab_bar_container_chat).findViewById(R.id.unread_messages);
        // The tab badge totals the unread messages: Ann's 2 ("one" and "three") plus Bob's 1
        // ("two") gives 3.
        Stub.waitFor(() -> "3".equals(badge.getText().toString()) && "three".equals(text(list.getChildAt(0), R.id.chat_last_message)));
        assertEquals("2", text(list.getChildAt(0), R.id.unread_messages));
        idle(1000);
        // A new message from Ann does not refetch Bob, whose avatar was already asked for once.
        assertNull(UserCache.getInstance().getQBloxUser(bob.id).avatarId);
        // Pausing and resuming the main screen is the refresh that finally fetches b1.
        mainController.pause().resume();
        Stub.waitFor(() -> "b1".equals(UserCache.getInstance().getQBloxUser(bob.id).avatarId));

        // a new dialog announced by its first message, and one found by pulling down
        Peer carl = Stub.peer("79230000004", "Carl");
        // Carl's first message creates a third row without any pull.
        say(carl, "recipient_id", myId, "hi", now());
        Stub.waitFor(() -> list.getChildCount() == 3);
        // Ann creates a group with the user in it but sends nothing, so it can only appear through
        // the pull.
        group(ann, "Quiet", myId);
        pull(chatList(main), list);
        Stub.waitFor(() -> list.getChildCount() == 4);

        click(list, rowOf(list, "Quiet"));
        // A row tap starts the chat screen with the Chat as a parcelable extra.
        Chat opened = shadowOf(main).getNextStartedActivity().getParcelableExtra("chat");
        assertEquals("Quiet", opened.chatName);

        View bobRow = rowOf(list, "+79230000003");
        // The swipe reveals the row's delete action, and yes() confirms the dialog that follows.
        Stub.swipeLeft(bobRow);
        bobRow.findViewById(R.id.delete_chat_text).performClick();
        yes();
        Stub.waitFor(() -> list.getChildCount() == 3 && rowOf(list, "+79230000003") == null);
        // Deleting only flags the chat in the cache; each cached chat's isDeleted must equal
        // whether it is Bob's.
        for (Chat chat : ChatCache.getInstance().getChatList()) {
            assertEquals(chat.qbloxUserId == bob.id, chat.isDeleted);
        }
        // it stays hidden over the next two refreshes
        for (int i = 0; i < 2; i++) {
            pull(chatList(main), list);
            // Each pull must finish its refresh before the next one starts, so a refresh that
            // revives the chat would be seen.
            Stub.waitFor(() -> !((SwipeRefreshLayout) list.getParent()).isRefreshing());
        }
        // Gives any late list update time to land before the final count.
        idle(500);
        assertEquals(3, list.getChildCount());
        assertNull(rowOf(list, "+79230000003"));
    }

    /** Job 11: the nav button, a contact picked; a dialog is created and opened, then the same contact opens the existing chat. */
    @Test public void newPrivateChat() throws Exception {
        myId = Stub.register("79230000011");
        Peer ann = Stub.peer("79230000012", "Ann");
        MainActivity main = main();
        // the chat offline when the contact is picked: nothing opens and no progress dialog stays up
        Runnable picked = pickContact(main);
        ChatService.getInstance().logout();
        picked.run();
        // Passes when there is no dialog, or when the latest dialog is not a progress dialog that
        // is still showing.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        // Resuming logs the chat back in, and the test waits for that before picking again.
        mainController.pause().resume();
        Stub.waitFor(() -> ChatService.getInstance().isLoggedIn());
        Chat first = pickContactAndOpen(main);
        assertEquals(ann.id, first.qbloxUserId);
        // Read from Ann's side with her chat token: exactly one dialog, and it is the one the
        // user's screen opened.
        JsonArray dialogs = Stub.http("GET", "/qb/dialogs", null, "QB-Token: " + ann.chat).getAsJsonArray();
        assertEquals(1, dialogs.size());
        assertEquals(first.dialogId, dialogs.get(0).getAsJsonObject().get("id").getAsString());
        // Picking Ann again must reuse that dialog and not create a second one.
        assertEquals(first.dialogId, pickContactAndOpen(main).dialogId);
    }

    /** Job 12: topic, a gallery picture cropped, two members; the photo is uploaded and the group dialog created and opened. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void newGroupChat() throws Exception {
        myId = Stub.register("79230000021");
        Peer ann = Stub.peer("79230000022", "Ann");
        Peer bob = Stub.peer("79230000023", "Bob");
        MainActivity main = main();
        chatList(main).getView().findViewById(R.id.navigation_bar_left_icon).performClick();
        ShadowActivity.IntentForResult request = forResult(main);
        // The controller is kept so the activity can be recreated later with the same intent.
        ActivityController<SelectMultipleContactsActivity> selecting = Robolectric.buildActivity(SelectMultipleContactsActivity.class, request.intent).setup();
        SelectMultipleContactsActivity topic = selecting.get();
        ((EditText) topic.findViewById(R.id.topic)).setText("Trip");
        topic.findViewById(R.id.select_image_container).performClick();
        idle(0);
        // Item 1 of the picture source dialog; the next started intent must be ACTION_GET_CONTENT.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = forResult(topic).intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // A 60×40 JPEG written to the cache directory stands as the picture picked from the
        // gallery.
        File picture = new File(app.getCacheDir(), "picked.jpg");
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivering the picked file's URI makes the screen start the crop activity for a result.
        shadowOf(topic).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent cropIntent = forResult(topic).intent;
        // The crop activity really runs, and its result code and intent are handed back to the
        // topic screen by hand.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        shadowOf(topic).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        Stub.waitFor(() -> topic.findViewById(R.id.group_image).getVisibility() == View.VISIBLE);
        // Moves on to picking members; idle(0) runs what the click posted.
        topic.findViewById(R.id.navigation_bar_right_text).performClick();
        idle(0);
        // a recreation (rotation) while the members are picked keeps the topic and the image
        SelectMultipleContactsActivity select = selecting.recreate().get();
        ListView contacts = select.findViewById(R.id.list_view);
        Stub.waitFor(() -> rowOf(contacts, "Bob") != null);
        click(contacts, rowOf(contacts, "Ann"));
        click(contacts, rowOf(contacts, "Bob"));
        select.findViewById(R.id.navigation_bar_right_text).performClick();
        // Confirming finishes the picker, and the test passes its result back to the main screen
        // itself.
        assertTrue(select.isFinishing());
        shadowOf(main).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());

        Intent open = opened(main);
        Chat chat = open.getParcelableExtra("chat");
        assertEquals("Trip", chat.chatName);
        assertEquals(2, chat.participants.size());
        JsonObject dialog = Stub.http("GET", "/qb/dialogs", null, "QB-Token: " + bob.chat).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Trip", dialog.get("name").getAsString());
        assertEquals(chat.chatPhoto, dialog.get("photo").getAsString());
        // The server dialog has 3 occupants, Ann, Bob and the user, while the app's participants
        // list holds the 2 others.
        assertEquals(3, dialog.getAsJsonArray("occupants_ids").size());
        // The uploaded photo is fetched from its URL; the 60×40 picture comes back cropped to a
        // 40×40 square.
        Bitmap photo = BitmapFactory.decodeStream(new URL(chat.chatPhoto).openStream());
        assertEquals(40, photo.getWidth());
        assertEquals(40, photo.getHeight());
        // Ann is one of the two participants, in either order.
        assertTrue(chat.participants.get(0).qbloxUserId == ann.id || chat.participants.get(1).qbloxUserId == ann.id);

        // the new room is joined by the chat screen: a message sent meanwhile waits in the queue, then goes out
        join(bob, chat.roomJid);
        CountDownLatch gate = new CountDownLatch(1);
        // Holds a task of the HTTP executor on the latch until gate.countDown(), and while it
        // waits the first message stays marked pending.
        QBHttp.EXEC.execute(() -> {
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
        });
        ChatActivity screen = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        RecyclerView messages = screen.findViewById(R.id.recycler_view);
        send(screen, "first");
        idle(0);
        assertTrue(mark(row(messages, "first"), R.string.message_mark_pending));
        // Once released, Bob must receive "first", and only then is the row expected to lose its
        // pending mark.
        gate.countDown();
        Stub.message(bob, "first");
        Stub.waitFor(() -> sent(row(messages, "first")));
    }

    /** Job 13, private chat: header, last seen then online, typing, receive, send with delivered and read marks, offline overlay. */
    @Test public void privateChat() throws Exception {
        myId = Stub.register("79230000031");
        Peer ann = Stub.peer("79230000032", "Ann");
        // Ann's message creates the private chat that is opened below.
        say(ann, "recipient_id", myId, "hello", now());
        Stub.http("PUT", "/api/v1/users/me", "user[status]=here", "Authorization: Token " + ann.api);
        // Ann leaves the chat, so the header starts with her last seen time and not online.
        Stub.http("POST", "/qb/chat/logout", new JsonObject(), "QB-Token: " + ann.chat);
        MainActivity main = main();
        ChatActivity screen = openChat(main, "Ann");
        TextView lastSeen = screen.findViewById(R.id.user_last_seen);
        assertEquals("Ann", text(screen.getWindow().getDecorView(), R.id.user_name));
        RecyclerView messages = screen.findViewById(R.id.recycler_view);
        Stub.waitFor(() -> row(messages, "hello") != null);
        Stub.waitFor(() -> lastSeen.getText().toString().contains(app.getString(R.string.fragment_chat_last_seen_today)));

        // Ann logs in again; the new token replaces ann.chat, which every later call from her
        // uses.
        ann.chat = Stub.qbChatLogin(ann.id, ann.phone.substring(1));
        Stub.waitFor(() -> app.getString(R.string.fragment_chat_online).equals(lastSeen.getText().toString()));
        typing(ann, true);
        View typingLabel = screen.findViewById(R.id.user_typing_label);
        Stub.waitFor(() -> typingLabel.getVisibility() == View.VISIBLE);
        typing(ann, false);
        Stub.waitFor(() -> typingLabel.getVisibility() == View.GONE);
        // Baseline count, so exactly one more must be counted after her next message arrives and
        // the looper has idled.
        int received = StatsManager.getInstance().getMessagesReceived(true);
        say(ann, "recipient_id", myId, "how are you", now());
        Stub.waitFor(() -> row(messages, "how are you") != null);
        idle(500);
        assertEquals(received + 1, StatsManager.getInstance().getMessagesReceived(true));

        send(screen, "fine");
        // The message as Ann received it; its id is what she marks read.
        JsonObject sent = Stub.message(ann, "fine");
        String id = sent.get("id").getAsString();
        // mark() rejects a row that already shows the read mark, so this waits for the delivered
        // mark alone.
        Stub.waitFor(() -> mark(row(messages, "fine"), R.string.message_mark_delivered));
        JsonObject read = new JsonObject();
        read.addProperty("message_id", id);
        Stub.http("POST", "/qb/chat/read", read, "QB-Token: " + ann.chat);
        Stub.waitFor(() -> mark(row(messages, "fine"), R.string.message_mark_read));
        // After the read receipt, the cached message is also flagged delivered.
        assertTrue(ChatCache.getInstance().loadChatMessage(id).isDelivered);

        View overlay = screen.findViewById(R.id.input_container_overlay);
        assertEquals(View.GONE, overlay.getVisibility());
        // A chat logout must show the overlay over the input, and tapping the overlay shows the
        // not-connected toast.
        ChatService.getInstance().logout();
        Stub.waitFor(() -> overlay.getVisibility() == View.VISIBLE);
        overlay.performClick();
        assertEquals(app.getString(R.string.fragment_chat_not_connected), ShadowToast.getTextOfLatestToast());
    }

    /** Job 13 paging: 35 messages; the newest page first, the rest when the list is scrolled to its top. */
    @Test public void olderHistoryPagesIn() throws Exception {
        myId = Stub.register("79230000041");
        Peer ann = Stub.peer("79230000042", "Ann");
        for (int i = 1; i <= 35; i++) {
            // Dates run from now() - 99 up to now() - 65, so m35 is the newest and m1 the oldest.
            say(ann, "recipient_id", myId, "m" + i, now() - 100 + i);
        }
        MainActivity main = main();
        ChatActivity screen = openChat(main, "Ann");
        RecyclerView messages = screen.findViewById(R.id.recycler_view);
        // The first page is at least 30 items, with room for one more, and never reaches m1.
        Stub.waitFor(() -> messages.getAdapter().getItemCount() >= 30);
        idle(500);
        assertTrue(messages.getAdapter().getItemCount() <= 31);
        assertNull(row(messages, "m1"));
        // The last adapter position is the top of the list, where the oldest loaded message sits,
        // so scrolling there asks for the older page.
        messages.scrollToPosition(messages.getAdapter().getItemCount() - 1);
        Stub.waitFor(() -> messages.getAdapter().getItemCount() == 35);
        // row() only searches laid-out children, so the list is scrolled to m1's position before
        // looking for it.
        messages.scrollToPosition(34);
        Stub.waitFor(() -> row(messages, "m1") != null);
    }

    /** Job 13, group chat (the list still updated once the screen is closed), then job 20: details, member tap, clear, leave. */
    @Test public void groupChatAndDetails() throws Exception {
        myId = Stub.register("79230000051");
        Peer ann = Stub.peer("79230000052", "Ann");
        Peer bob = Stub.peer("79230000053", "Bob");
        // Ann's group holds the user and Bob; the response supplies both the dialog id and the
        // room JID.
        JsonObject dialog = group(ann, "Team", myId, bob.id);
        String room = dialog.get("room_jid").getAsString();
        // Ann joins the room before she posts to the dialog.
        join(ann, room);
        say(ann, "dialog_id", dialog.get("id").getAsString(), "hi all", now());
        MainActivity main = main();
        ActivityController<ChatActivity> controller = openChatController(main, "Team");
        ChatActivity screen = controller.get();
        TextView participants = screen.findViewById(R.id.user_last_seen);
        assertEquals("Team", text(screen.getWindow().getDecorView(), R.id.user_name));
        // The header lists the other members by name and leaves out the user.
        assertEquals("Ann, Bob", participants.getText().toString());
        RecyclerView messages = screen.findViewById(R.id.recycler_view);
        Stub.waitFor(() -> row(messages, "hi all") != null);
        assertEquals("Ann", text(row(messages, "hi all"), R.id.user_name));
        say(ann, "dialog_id", dialog.get("id").getAsString(), "yo", now());
        Stub.waitFor(() -> row(messages, "yo") != null);
        send(screen, "hey");
        String id = Stub.message(ann, "hey").get("id").getAsString();
        Stub.waitFor(() -> ChatCache.getInstance().loadChatMessage(id) != null && sent(row(messages, "hey")));
        // Incoming group rows show the sender's name, as with "hi all", but the user's own rows
        // hide it.
        assertEquals(View.GONE, row(messages, "hey").findViewById(R.id.user_name).getVisibility());
        idle(500);
        assertEquals("Ann, Bob", participants.getText().toString());
        assertFalse(QBChatService.getInstance().getRoster().contains(-1));

        // the chat screen closed, the room's next message still reaches the chat list
        controller.pause().stop();
        ListView chats = chatList(main).getView().findViewById(R.id.list_view);
        say(ann, "dialog_id", dialog.get("id").getAsString(), "later", now() + 5);
        Stub.waitFor(() -> "later".equals(text(rowOf(chats, "Team"), R.id.chat_last_message)));
        controller.start().resume();

        // The navigation bar's user icon opens the group details screen.
        screen.findViewById(R.id.navigation_bar_user_icon).performClick();
        Intent detailsIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(GroupChatDetailsActivity.class.getName(), detailsIntent.getComponent().getClassName());
        GroupChatDetailsActivity details = Robolectric.buildActivity(GroupChatDetailsActivity.class, detailsIntent).setup().get();
        assertEquals("Team", text(details.getWindow().getDecorView(), R.id.chat_name));
        // The participants count includes the user, so 3 for Ann, Bob and the user.
        assertEquals(app.getString(R.string.fragment_group_chat_details_participants, 3), text(details.getWindow().getDecorView(), R.id.participants_count));
        ListView members = details.findViewById(R.id.list_view);
        Stub.waitFor(() -> members.getChildCount() == 3);
        assertEquals(app.getString(R.string.fragment_group_chat_details_me), text(members.getChildAt(0), R.id.user_name));
        click(members, rowOf(members, "Bob"));
        Intent contact = shadowOf(details).getNextStartedActivity();
        assertEquals(ContactDetailsActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals(bob.id, ((User) contact.getParcelableExtra("user")).quickbloxId);

        // The chat id comes from the details intent and is used to check that clearing empties its
        // cached messages.
        long chatId = ((Chat) detailsIntent.getParcelableExtra("chat")).id;
        assertTrue(ChatCache.getInstance().getMessagesCountForChat(chatId) > 0);
        details.findViewById(R.id.text_clear_chat).performClick();
        yes();
        assertEquals(0, ChatCache.getInstance().getMessagesCountForChat(chatId));
        // Leaving must leave the room, flag the cached chat deleted and go back to the main screen
        // with CLEAR_TOP.
        details.findViewById(R.id.text_leave_chat).performClick();
        yes();
        assertFalse(QBChatService.getInstance().getGroupChatManager().createGroupChat(room).isJoined());
        assertTrue(ChatCache.getInstance().getChat(chatId).isDeleted);
        Intent back = shadowOf(details).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    // ---- the user's side ----

    private MainActivity main() throws Exception {
        // The main screen is built from the intent the start screen launches, so it gets whatever
        // that intent carries.
        Intent next = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
        mainController = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = mainController.get();
        // Switches to the chat tab, whose fragment chatList() finds, and then waits for the chat
        // login.
        main.findViewById(R.id.tab_bar_container_chat).performClick();
        Stub.waitFor(() -> ChatService.getInstance().isLoggedIn());
        return main;
    }

    /**
     * Finds the chat list among the main screen's fragments, and fails the test if none is
     * attached.
     */
    private static ChatListFragment chatList(FragmentActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ChatListFragment) {
                return (ChatListFragment) f;
            }
        }
        throw new AssertionError("no chat list");
    }

    /**
     * Waits for the named row, taps it, checks that the chat screen was started and builds that
     * screen from the intent.
     */
    private ActivityController<ChatActivity> openChatController(MainActivity main, String name) throws Exception {
        ListView list = chatList(main).getView().findViewById(R.id.list_view);
        Stub.waitFor(() -> rowOf(list, name) != null);
        click(list, rowOf(list, name));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    private ChatActivity openChat(MainActivity main, String name) throws Exception {
        return openChatController(main, name).get();
    }

    /** The new chat button, the contact "Ann" tapped; returns the chat that opens. */
    private Chat pickContactAndOpen(MainActivity main) throws Exception {
        pickContact(main).run();
        return opened(main).getParcelableExtra("chat");
    }

    /** The new chat button, the contact "Ann" tapped; returns the delivery of the picked contact to the chat list. */
    private Runnable pickContact(MainActivity main) throws Exception {
        chatList(main).getView().findViewById(R.id.navigation_bar_right_icon).performClick();
        ShadowActivity.IntentForResult request = forResult(main);
        assertEquals(SelectContactActivity.class.getName(), request.intent.getComponent().getClassName());
        SelectContactActivity select = Robolectric.buildActivity(SelectContactActivity.class, request.intent).setup().get();
        ListView contacts = select.findViewById(R.id.list_view);
        Stub.waitFor(() -> rowOf(contacts, "Ann") != null);
        click(contacts, rowOf(contacts, "Ann"));
        // Nothing reaches the main screen until the Runnable runs, when the picker's result code
        // and intent are handed over.
        return () -> shadowOf(main).receiveResult(request.intent, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }

    /** The activity started for a result (taken from both of Robolectric's queues). */
    private static ShadowActivity.IntentForResult forResult(Activity activity) {
        // A start for a result also lands in the plain queue, and popping it keeps a later
        // getNextStartedActivity, as in opened(), from returning this stale intent.
        shadowOf(activity).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The chat screen's intent that the list started. */
    private Intent opened(MainActivity main) throws Exception {
        // The chat screen starts only after asynchronous work finishes, so the test waits for a
        // started intent before taking it.
        Stub.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void send(ChatActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.chat_message_edit_text)).setText(text);
        screen.findViewById(R.id.button_send_message).performClick();
    }

    // ---- the other users, over HTTP ----

    private static long now() {
        // Seconds since the epoch, the unit that date_sent is given in.
        return System.currentTimeMillis() / 1000;
    }

    /** A text message from p to a user ("recipient_id") or a dialog ("dialog_id"). */
    private static void say(Peer p, String key, Object to, String text, long date) throws Exception {
        // The key picks private or group delivery, the properties mark the cell type as text, and
        // the message is posted with the peer's chat token.
        JsonObject m = new JsonObject();
        m.addProperty(key, to.toString());
        m.addProperty("body", text);
        m.addProperty("markable", true);
        m.addProperty("date_sent", date);
        JsonObject properties = new JsonObject();
        properties.addProperty("CELL_TYPE_KEY", "CELL_TYPE_TEXT");
        m.add("properties", properties);
        Stub.http("POST", "/qb/chat/message", m, "QB-Token: " + p.chat);
    }

    private static JsonObject group(Peer owner, String name, int... others) throws Exception {
        JsonObject d = new JsonObject();
        d.addProperty("type", 2);
        d.addProperty("name", name);
        JsonArray ids = new JsonArray();
        for (int id : others) {
            ids.add(id);
        }
        d.add("occupants_ids", ids);
        // Returns the created dialog, from which the tests read its id and room_jid.
        return Stub.http("POST", "/qb/dialogs", d, "QB-Token: " + owner.chat).getAsJsonObject();
    }

    private static void join(Peer p, String room) throws Exception {
        JsonObject j = new JsonObject();
        j.addProperty("room_jid", room);
        Stub.http("POST", "/qb/chat/join", j, "QB-Token: " + p.chat);
    }

    /**
     * Reports the peer typing, or no longer typing, to myId, so myId must already be set.
     */
    private void typing(Peer p, boolean on) throws Exception {
        JsonObject t = new JsonObject();
        t.addProperty("recipient_id", myId);
        t.addProperty("typing", on);
        Stub.http("POST", "/qb/chat/typing", t, "QB-Token: " + p.chat);
    }

    // ---- views ----

    private static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks that fall due; idle(0) runs
        // only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(View root, int id) {
        // Throws if the root has no such view or it is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row of a list that shows this text in its user_name (null if none). */
    private static View rowOf(ViewGroup list, String name) {
        // Only children currently laid out are searched, so a row scrolled out of view is not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.user_name);
            if (t != null && name.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The positive button of the dialog on screen. */
    private static void yes() {
        // Presses the latest alert dialog's positive button, and idle(0) then runs what the click
        // posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private static void click(ListView list, View row) {
        assertNotNull(row);
        // The adapter position and item id are taken from the row, so the click reaches the list's
        // listener as a real tap would.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle(0);
    }

    /** The message row showing this text (null if none). */
    private static View row(RecyclerView list, String body) {
        // Like rowOf, only rows currently laid out are searched.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.chat_text);
            if (t != null && body.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private boolean mark(View row, int mark) {
        if (row == null) {
            return false;
        }
        String date = text(row, R.id.chat_date), m = app.getString(mark);
        // The mark is the end of the date text; for the delivered mark the text must also not end
        // with the read mark, so a read row never counts as only delivered.
        return date.endsWith(m) && (mark != R.string.message_mark_delivered || !date.endsWith(app.getString(R.string.message_mark_read)));
    }

    private boolean sent(View row) {
        // A row counts as sent once it is shown and no longer carries the pending mark.
        return row != null && !mark(row, R.string.message_mark_pending);
    }

    /**
     * A finger pulling the list down from its top starts the refresh spinner; the layout calls its listener (the
     * fragment) when the spinner's animation ends, which Robolectric does not draw, so the test calls it then.
     */
    private static void pull(ChatListFragment fragment, ListView list) {
        // The list's direct parent is expected to be the refresh layout.
        SwipeRefreshLayout container = (SwipeRefreshLayout) list.getParent();
        long t = SystemClock.uptimeMillis();
        // The touch goes down at y 10, then ten moves of 60 px each reach 10 + 10 × 60 = 610,
        // where the finger lifts 220 ms later.
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int i = 1; i <= 10; i++) {
            container.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 50, 10 + i * 60, 0));
        }
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 50, 610, 0));
        // The spinner must be on before the test calls the fragment's refresh itself.
        assertTrue(container.isRefreshing());
        fragment.onRefresh();
    }
}
