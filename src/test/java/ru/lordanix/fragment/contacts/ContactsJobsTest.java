/*
 * Drives the app's contacts screens end to end under Robolectric. Each test starts activities or
 * services against the server that Stub starts and an address book the test fills, then checks
 * what the screens, the caches and the result intents hold. setUp registers me and Bob under phone
 * numbers built from one fresh seven-digit suffix and fills the book; tearDown drains the main
 * looper before closing both. The helpers turn the platform's queued intents into real runs: sync
 * runs the ContactsSyncService that MainActivity queued, next and startedService pop intents until
 * the wanted component appears, and pictureSource and crop replay the picture dialog and the crop
 * screen. Most taps are followed by an idle of the main looper, so posted work and the re-enabling
 * of ButterKnife clicks happen before the next check.
 */
package ru.lordanix.fragment.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.internal.DebouncingOnClickListener;

import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quickblox.core.QBHttp;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.lordanix.AddressBook;
import ru.lordanix.R;
import ru.lordanix.Stub;
import ru.lordanix.activity.main.AddContactActivity;
import ru.lordanix.activity.main.ChatActivity;
import ru.lordanix.activity.main.ContactDetailsActivity;
import ru.lordanix.activity.main.ContactMediaActivity;
import ru.lordanix.activity.main.MainActivity;
import ru.lordanix.activity.main.PlayVideoActivity;
import ru.lordanix.activity.main.SelectContactActivity;
import ru.lordanix.activity.main.SelectMultipleContactsActivity;
import ru.lordanix.adapter.UsersAdapter;
import ru.lordanix.cache.ChatCache;
import ru.lordanix.cache.UserCache;
import ru.lordanix.fragment.favourites.FavoritesFragment;
import ru.lordanix.model.Chat;
import ru.lordanix.model.ChatMessage;
import ru.lordanix.model.ShareContact;
import ru.lordanix.model.User;
import ru.lordanix.network.PicassoCustomDownloader;
import ru.lordanix.qb.ChatService;
import ru.lordanix.rest.RestClient;
import ru.lordanix.service.ContactsSyncService;
import ru.lordanix.service.UploadService;
import ru.lordanix.utils.Prefs;
import stubserver.StubServer;

/** Jobs 21-27 run as a user would: the app's screens on the stub server, the device's address book filled by the test. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsJobsTest {
    /**
     * Installed in setUp, read back row by row in addContactWithGalleryPhoto through data(), and
     * shut down in tearDown.
     */
    private AddressBook book;
    /**
     * n is the seven-digit suffix shared by every number in one test; the phone fields hold
     * numbers in "+7" form, without spaces.
     */
    private String n, myPhone, bobPhone, carolPhone;
    /**
     * Bob's id on the chat backend, as returned by Stub.qbSignUp; chats and group results are
     * compared against it.
     */
    private int bobQbId;
    /**
     * Set only by startMain, so that syncKeepsAnswerAndRefreshesTabs can pause and resume the same
     * MainActivity.
     */
    private ActivityController<MainActivity> mainController;

    /** Me and Bob registered (Bob with a status and an avatar); my address book: Bob and four numbers nobody registered. */
    @Before
    public void setUp() throws Exception {
        // The server must be up before any registration below, and its handle is needed for
        // addUser.
        StubServer server = Stub.start();
        // a test that ended right after a ButterKnife click left its clicks blocked (the re-enable it posted was dropped)
        Field debounce = DebouncingOnClickListener.class.getDeclaredField("enabled");
        // setAccessible lets the write go through even if the field is not public.
        debounce.setAccessible(true);
        // The target is null because the field is static, so the one write re-enables clicks for
        // every listener.
        debounce.setBoolean(null, true);
        // The modulo keeps at most seven digits and "%07d" pads them with leading zeros, e.g. a
        // remainder of 42 gives "0000042", so every number is a prefix plus exactly seven digits,
        // and the numbers vary from run to run.
        n = String.format("%07d", System.nanoTime() % 10000000);
        myPhone = "+7999" + n;
        // Registration takes the number without its leading '+', which substring(1) drops.
        Stub.register(myPhone.substring(1));

        bobPhone = "+7888" + n;
        bobQbId = Stub.qbSignUp(bobPhone.substring(1));
        // addUser ties Bob's number, name and backend id together and returns his API token, used
        // in the next request.
        String bobToken = server.addUser(bobPhone, "Bob", bobQbId);
        // Sets Bob's status to "Hello" and his avatar as Bob himself; contactDetails later expects
        // both on his details screen.
        Stub.http("PUT", "/api/v1/users/me", "user[status]=Hello&user[avatar_id]=anim_101_preview.png", "Authorization: Token " + bobToken);

        // Kept in a field because several tests look Carol up and check the invite SMS sent to
        // her.
        carolPhone = "+7777" + n;
        book = AddressBook.install();
        // Bob's number is written with spaces and a dash, e.g. n "1234567" gives "+7 888
        // 123-4567", yet the tests find him by "+78881234567", so the sync has to send and cache
        // it in plain form.
        book.add("Bob", "+7 888 " + n.substring(0, 3) + "-" + n.substring(3), Phone.TYPE_MOBILE);
        // Each contact carries a different phone type, which syncKeepsAnswerAndRefreshesTabs maps
        // to User.PhoneLabel values.
        book.add("Carol", carolPhone, Phone.TYPE_HOME);
        book.add("Dave", "+7666" + n, Phone.TYPE_WORK);
        book.add("Olga", "+7555" + n, Phone.TYPE_OTHER);
        // Eve's custom type is the one case the sync test expects to leave no cached user.
        book.add("Eve", "+7444" + n, Phone.TYPE_CUSTOM);
        // the device's media store, which the platform asks about the file a camera is to fill
        Robolectric.setupContentProvider(Stub.MediaProvider.class, MediaStore.AUTHORITY);
        // App builds the downloader once per process, so it keeps the folders it made in the first test's files
        File videos = new File(PicassoCustomDownloader.getInstance().getCachedVideoFile("x")).getParentFile();
        // The three cache folders are made beside the video folder; mkdirs leaves folders that
        // already exist as they are.
        for (String dir : new String[]{"imgcache", "videocache", "audiocache"}) {
            new File(videos.getParentFile(), dir).mkdirs();
        }
    }

    @After
    public void tearDown() throws Exception {
        // Runs what the last test step posted while the address book and the server are still up.
        shadowOf(Looper.getMainLooper()).idle();
        book.shutdown();
        Stub.stop();
    }

    /** Job 21 and the label mapping: the sync that MainActivity starts sends the book, keeps the answer, refreshes both tabs. */
    @Test
    public void syncKeepsAnswerAndRefreshesTabs() throws Exception {
        MainActivity main = startMain();
        // Opening the contacts tab first lets both lists be checked before any sync has run.
        click(main.findViewById(R.id.tab_bar_container_contacts));
        ListView contacts = list(fragment(main, ContactsFragment.class));
        ListView favourites = list(fragment(main, FavoritesFragment.class));
        // Before the sync, the contacts list has only the row with my own number, and favourites
        // is empty.
        assertEquals(1, contacts.getAdapter().getCount());
        assertEquals(0, favourites.getAdapter().getCount());

        // From here on, the cache holds the server's answer for every number in the book.
        sync();
        User bob = user(bobPhone);
        // Bob is registered, in the contact list and a favourite, with his backend id and status
        // copied from the answer.
        assertTrue(bob.isExist && bob.isInContactList && bob.isFavourite);
        assertEquals(bobQbId, bob.quickbloxId);
        assertEquals("Hello", bob.status);
        assertEquals(User.PhoneLabel.MOBILE.getValue(), bob.phoneLabel);
        User carol = user(carolPhone);
        // Carol is cached but is neither registered nor a favourite, yet still gets her HOME
        // label.
        assertFalse(carol.isExist || carol.isFavourite);
        assertEquals(User.PhoneLabel.HOME.getValue(), carol.phoneLabel);
        assertEquals(User.PhoneLabel.WORK.getValue(), user("+7666" + n).phoneLabel);
        assertEquals(User.PhoneLabel.OTHER.getValue(), user("+7555" + n).phoneLabel);
        assertNull(user("+7444" + n));
        // My own row plus a letter header and a row for each of the four cached contacts (Bob,
        // Carol, Dave, Olga): 1 + 4 * 2 = 9.
        assertEquals(1 + 4 * 2, contacts.getAdapter().getCount());
        assertEquals("Bob", ((User) favourites.getAdapter().getItem(0)).userName);

        // Clears Bob's favourite flag in the cache only, to show that a later sync keeps this
        // local choice.
        bob.isFavourite = false;
        UserCache.getInstance().updateUser(bob);
        // The pause and resume queue the sync start that the next sync() runs; startedService
        // would find none otherwise.
        mainController.pause().resume();
        sync();
        // The second sync kept the local false rather than taking the flag from the answer, and
        // the favourites list emptied.
        assertFalse(user(bobPhone).isFavourite);
        assertEquals(0, favourites.getAdapter().getCount());
    }

    /** Job 22: grouped list with pinned headers and my number first; the filter; a tap opens details; + opens add contact. */
    @Test
    public void contactsTab() throws Exception {
        MainActivity main = startMain();
        // Syncing before the tab opens means the list is built from the full cache.
        sync();
        click(main.findViewById(R.id.tab_bar_container_contacts));
        ContactsFragment tab = fragment(main, ContactsFragment.class);
        ListView list = list(tab);
        UsersAdapter adapter = (UsersAdapter) list.getAdapter();
        // Row 0 is the "your phone" label followed by my number.
        assertEquals(main.getString(R.string.fragment_contacts_your_phone) + " " + myPhone, rowText(list, 0));
        String[] rows = {"B", "Bob", "C", "Carol", "D", "Dave", "O", "Olga"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], rowText(list, i + 1));
            // Positions 1, 3, 5 and 7 (even i) are the pinned letter headers; the contacts sit
            // between them.
            assertEquals(i % 2 == 0, adapter.isItemViewTypePinned(adapter.getItemViewType(i + 1)));
        }

        TextView search = (TextView) tab.getView().findViewById(R.id.search_edit);
        // "CA" still finds Carol, so matching ignores case; three rows remain: my row, the "C"
        // header and Carol.
        search.setText("CA");
        assertEquals(3, adapter.getCount());
        assertEquals("Carol", rowText(list, 2));
        search.setText("");
        // Emptying the filter brings back all nine rows.
        assertEquals(9, adapter.getCount());

        // Position 2 is Bob's row; a null view is enough for the item click listener.
        list.performItemClick(null, 2, 0);
        assertEquals(bobPhone, ((User) next(main, ContactDetailsActivity.class).getParcelableExtra("user")).phoneNumber);
        click(tab.getView().findViewById(R.id.navigation_bar_right_icon));
        next(main, AddContactActivity.class);
    }

    /** Job 23: a gallery photo is cropped square for the preview and saved with a new device contact and a cached user. */
    @Test
    public void addContactWithGalleryPhoto() throws Exception {
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class).setup().get();
        type(add, R.id.user_name, "Zoe");
        type(add, R.id.user_surname, "Young");
        type(add, R.id.user_company, "Acme");
        // Names and a company alone leave the save button disabled; only a phone number enables
        // it.
        assertFalse(add.findViewById(R.id.navigation_bar_right_text).isEnabled());
        type(add, R.id.user_phone, "+7333" + n);
        assertTrue(add.findViewById(R.id.navigation_bar_right_text).isEnabled());

        // Item 1 of the picture dialog is the gallery, which asks for content; item 0 is the
        // camera, used in selectContacts.
        Intent pick = pictureSource(add, add.findViewById(R.id.select_image_container), 1);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Hands back the file URI of a 300x200 JPEG, as a gallery would.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(new File(add.getCacheDir(), "pick.jpg")))));
        crop(add);
        // The preview appears only after the crop result has been processed, which may happen off
        // the main thread, hence the wait.
        Stub.waitFor(() -> add.findViewById(R.id.contact_image).getVisibility() == View.VISIBLE);

        click(add.findViewById(R.id.navigation_bar_right_text));
        // Saving closes the screen and shows the "added" toast.
        assertTrue(add.isFinishing());
        assertEquals(add.getString(R.string.fragment_add_contact_added), ShadowToast.getTextOfLatestToast());
        Map<String, String> added = new HashMap<>();
        byte[] jpeg = null;
        // Keyed by column 1 of each data row, the MIME type, so one row of each kind is kept;
        // column 5 is the photo, and the last non-null one is kept.
        for (Cursor c = book.data(); c.moveToNext(); ) {
            added.put(c.getString(1), c.getString(2) + "," + c.getString(3) + "," + c.getString(4));
            jpeg = c.isNull(5) ? jpeg : c.getBlob(5);
        }
        // The name row holds null, then the given and family names in the next two columns.
        assertEquals("null,Zoe,Young", added.get(StructuredName.CONTENT_ITEM_TYPE));
        assertEquals("Acme,null,null", added.get(Organization.CONTENT_ITEM_TYPE));
        // The typed number is stored as a mobile number.
        assertEquals("+7333" + n + "," + Phone.TYPE_MOBILE + ",null", added.get(Phone.CONTENT_ITEM_TYPE));
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The 300x200 photo was saved as a 200x200 square.
        assertEquals(200, saved.getWidth());
        assertEquals(200, saved.getHeight());
        User zoe = user("+7333" + n);
        // The cached name joins first and last name with a space; the user is in the contact list
        // but not registered.
        assertEquals("Zoe Young", zoe.userName);
        assertTrue(zoe.isInContactList && !zoe.isExist);
        // Saving also queues a sync; startedService fails the test if none was queued.
        startedService(ContactsSyncService.class);
    }

    /** Job 24: a registered contact (label, status, avatar, chat, media, clear chat) and an unregistered one (invite). */
    @Test
    public void contactDetails() throws Exception {
        // No MainActivity here, so syncedBook fills the cache directly.
        syncedBook();
        User bob = user(bobPhone);
        ContactDetailsActivity details = details(new Intent().putExtra("user", bob));
        assertEquals("Bob", text(details, R.id.user_name));
        assertEquals(bobPhone, text(details, R.id.user_phone_number));
        assertEquals(details.getString(R.string.phone_type_mobile), text(details, R.id.user_phone_type));
        assertEquals("Hello", text(details, R.id.user_status));
        ImageView avatar = (ImageView) details.findViewById(R.id.user_avatar);
        // The avatar counts as loaded only once Picasso has set its own drawable class, not a
        // placeholder.
        Stub.waitFor(() -> avatar.getDrawable() != null && avatar.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        assertEquals(View.GONE, details.findViewById(R.id.container_user_not_exists).getVisibility());
        assertEquals(details.getString(R.string.fragment_contact_details_no_media), text(details, R.id.user_media_files_text));
        // With no messages, the clear chat button is disabled.
        assertFalse(details.findViewById(R.id.clear_chat).isEnabled());
        // a screen closed while its chat is made drops the answer and opens nothing; the chat is then made and opened again
        ActivityController<ContactDetailsActivity> closed = Robolectric.buildActivity(ContactDetailsActivity.class, new Intent().putExtra("user", bob)).setup();
        // The send button needs a logged-in chat before it does anything.
        Stub.waitFor(() -> ChatService.getInstance().isLoggedIn());
        closed.get().findViewById(R.id.send_message).performClick();
        closed.pause().stop().destroy();
        CountDownLatch made = new CountDownLatch(1);
        // Blocks until a no-op task given to QBHttp.EXEC has run, and the idle then delivers
        // anything posted back, so the check comes after that work.
        QBHttp.EXEC.execute(made::countDown);
        made.await();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(closed.get()).getNextStartedActivity());
        // The same button on a live screen opens ChatActivity with a chat for Bob's backend id.
        Chat chat = sendMessage(details);
        assertEquals(bobQbId, chat.qbloxUserId);

        bobSends(ChatMessage.CellType.IMAGE, "image/jpeg", jpeg());
        // A fresh screen is built so the media count is read after Bob's image was cached.
        details = details(new Intent().putExtra("user", bob));
        assertEquals("1", text(details, R.id.user_media_files_text));
        click(details.findViewById(R.id.user_media_files_container));
        next(details, ContactMediaActivity.class);
        assertTrue(details.findViewById(R.id.clear_chat).isEnabled());
        click(details.findViewById(R.id.clear_chat));
        // Clearing asks for confirmation; the positive button empties the chat's cached messages
        // and disables the button again.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, ChatCache.getInstance().getMessagesCountForChat(chat.id));
        assertFalse(details.findViewById(R.id.clear_chat).isEnabled());
        // After clearing, the button opens the same chat again rather than making a new one.
        assertEquals(chat.id, sendMessage(details).id);

        details = details(new Intent().putExtra("user", user(carolPhone)));
        // Carol, who is not registered, still gets an avatar drawable.
        assertNotNull(((ImageView) details.findViewById(R.id.user_avatar)).getDrawable());
        // For an unregistered user, the registered-user block, status, media and save blocks are
        // all hidden.
        for (int id : new int[]{R.id.container_user_exists, R.id.status_container, R.id.user_media_files_container, R.id.save_contact_container}) {
            assertEquals(View.GONE, details.findViewById(id).getVisibility());
        }
        click(details.findViewById(R.id.invite_user));
        Intent sms = shadowOf(details).getNextStartedActivity();
        // The invite opens the SMS app's MIME type, with Carol's number as the address and the
        // invite text as the body.
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals(carolPhone, sms.getStringExtra("address"));
        assertEquals(details.getString(R.string.fragment_contact_details_invite_sms), sms.getStringExtra("sms_body"));
    }

    /** Job 24, save to contacts: a shared unregistered contact is added; its details keep the invite block. */
    @Test
    public void addSharedContactFromDetails() throws Exception {
        ShareContact contact = new ShareContact();
        contact.userName = "Fay";
        contact.phoneNumber = "+7222" + n;
        // The label arrives as the text "Work" and is shown as the work phone type.
        contact.phoneLabel = "Work";
        ContactDetailsActivity details = details(new Intent().putExtra("share_contact", contact));
        assertEquals(details.getString(R.string.phone_type_work), text(details, R.id.user_phone_type));
        click(details.findViewById(R.id.add_contact));
        Intent addIntent = next(details, AddContactActivity.class);
        // The add screen is built from the intent that details started, so it gets the shared
        // number.
        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class, addIntent).setup().get();
        assertEquals(contact.phoneNumber, text(add, R.id.user_phone));
        // The shared number is filled in and locked; only a name has to be typed.
        assertFalse(add.findViewById(R.id.user_phone).isEnabled());
        type(add, R.id.user_name, "Fay");
        click(add.findViewById(R.id.navigation_bar_right_text));
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // Feeds the add screen's result back to details, as the platform would when it closes.
        shadowOf(details).receiveResult(addIntent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        // Even after saving, Fay stays unregistered: the invite block shows and the save block is
        // hidden.
        assertEquals(View.VISIBLE, details.findViewById(R.id.container_user_not_exists).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.container_user_exists).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.save_contact_container).getVisibility());
    }

    /** Job 25: Bob's image and video; the video downloads with progress and then plays. */
    @Test
    public void contactMedia() throws Exception {
        syncedBook();
        User bob = user(bobPhone);
        // The chat with Bob is made first, so his messages below have a chat to land in.
        sendMessage(details(new Intent().putExtra("user", bob)));
        bobSends(ChatMessage.CellType.IMAGE, "image/jpeg", jpeg());
        // A video message is its JPEG preview plus a 5000-byte MP4; bobSends stores the last
        // file's length, 5000, as the message's size.
        bobSends(ChatMessage.CellType.VIDEO, "image/jpeg", jpeg(), "video/mp4", new byte[5000]);

        ContactMediaActivity media = Robolectric.buildActivity(ContactMediaActivity.class, new Intent().putExtra("user", bob)).setup().get();
        GridView grid = (GridView) media.findViewById(R.id.grid_view);
        Stub.waitFor(() -> grid.getChildCount() == 2);
        TextView progress = (TextView) grid.getChildAt(1).findViewById(R.id.progress_text);
        // Before the download, the video cell shows that size as "5kb".
        assertEquals("5kb", progress.getText().toString());
        click(grid.getChildAt(1).findViewById(R.id.video_overlay));
        // The first tap starts the download, and the progress text restarts at "0".
        assertEquals("0", progress.getText().toString());
        Intent download;
        // The app may start UploadService more than once; only the start carrying a message is the
        // download.
        do {
            download = startedService(UploadService.class);
        } while (!download.hasExtra("message"));
        // Runs the download in the test, since Robolectric does not run started services on its
        // own.
        Robolectric.buildService(UploadService.class, download).create().startCommand(0, 1);
        // The progress text is hidden once the download has finished.
        Stub.waitFor(() -> progress.getVisibility() == View.GONE);
        click(grid.getChildAt(1).findViewById(R.id.video_overlay));
        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, next(media, PlayVideoActivity.class)).setup().get();
        // The second tap plays the video from the downloaded file, which holds the 5000 bytes that
        // were sent.
        assertEquals(5000, new File(shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath()).length());
    }

    /** Job 26: after a sync the tab lists Bob; info (also once the tab was rebuilt), tap opens the chat, swipe removes, + adds back. */
    @Test
    public void favourites() throws Exception {
        MainActivity main = startMain();
        sync();
        // Leaving for settings and coming back rebuilds the favourites tab before it is checked.
        click(main.findViewById(R.id.tab_bar_container_settings));
        click(main.findViewById(R.id.tab_bar_container_favorites));
        FavoritesFragment tab = fragment(main, FavoritesFragment.class);
        ListView list = list(tab);
        // Counts laid-out rows, so the single row for Bob is really on screen.
        assertEquals(1, list.getChildCount());
        // The info button on the row opens details, not the chat.
        click(list.getChildAt(0).findViewById(R.id.user_info));
        assertEquals(bobPhone, ((User) next(main, ContactDetailsActivity.class).getParcelableExtra("user")).phoneNumber);

        Stub.waitFor(() -> ChatService.getInstance().isLoggedIn());
        // A tap on the row itself opens the chat with Bob once the chat is logged in.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(bobQbId, ((Chat) next(main, ChatActivity.class).getParcelableExtra("chat")).qbloxUserId);

        View row = list.getChildAt(0);
        // The row itself is the SwipeLayout; the swipe must leave it open before its delete button
        // can be tapped.
        Stub.swipeLeft(row);
        assertEquals(SwipeLayout.Status.Open, ((SwipeLayout) row).getOpenStatus());
        click(row.findViewById(R.id.delete_user_text));
        assertEquals(0, list.getAdapter().getCount());
        // Deleting from the tab also clears the favourite flag in the cache.
        assertFalse(user(bobPhone).isFavourite);

        click(tab.getView().findViewById(R.id.navigation_bar_right_icon));
        Intent select = next(main, SelectContactActivity.class);
        SelectContactActivity picker = Robolectric.buildActivity(SelectContactActivity.class, select).setup().get();
        ListView candidates = (ListView) picker.findViewById(R.id.list_view);
        // The picker lists two rows; position 1 is Bob, as in select() for registered users only.
        assertEquals(2, candidates.getAdapter().getCount());
        candidates.performItemClick(null, 1, 0);
        // Passes the picker's result back to MainActivity, which marks Bob a favourite again.
        shadowOf(main).receiveResult(select, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(user(bobPhone).isFavourite);
    }

    /** Job 27: a new chat lists registered users only, sharing lists everyone, forward keeps the message, a new group selects members. */
    @Test
    public void selectContacts() throws Exception {
        syncedBook();
        // Registered users only: the "B" header and Bob, so Bob is at position 1.
        assertEquals(bobPhone, select(new Intent().putExtra("select_not_registered", false), 2, 1).phoneNumber);
        // Everyone: four headers, each followed by its contact as in the contacts tab, so Carol is
        // at position 3.
        assertEquals(carolPhone, select(new Intent().putExtra("select_not_registered", true), 8, 3).phoneNumber);
        ChatMessage message = new ChatMessage();
        message.body = "fwd";
        SelectContactActivity forward = Robolectric.buildActivity(SelectContactActivity.class, new Intent().putExtra("message", message)).setup().get();
        ((ListView) forward.findViewById(R.id.list_view)).performItemClick(null, 1, 0);
        assertEquals("fwd", ((ChatMessage) shadowOf(forward).getResultIntent().getParcelableExtra("message")).body);

        SelectMultipleContactsActivity group = Robolectric.buildActivity(SelectMultipleContactsActivity.class).setup().get();
        type(group, R.id.topic, "Team");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // Registers an activity for the capture action so that the camera item has an app to
        // start.
        shadowOf(group.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Intent capture = pictureSource(group, group.findViewById(R.id.select_image_container), 0);
        // Writes the photo where the capture request asked for it, as a camera would; the result
        // itself carries no data.
        photo(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(group).receiveResult(capture, Activity.RESULT_OK, null);
        crop(group);
        Stub.waitFor(() -> group.findViewById(R.id.group_image).getVisibility() == View.VISIBLE);
        // The first tap on the right button moves on to the member list, which shows two rows once
        // loaded.
        click(group.findViewById(R.id.navigation_bar_right_text));
        Stub.waitFor(() -> group.findViewById(R.id.list_view) != null && ((ListView) group.findViewById(R.id.list_view)).getChildCount() == 2);
        ListView list = (ListView) group.findViewById(R.id.list_view);
        // Position 1 is Bob; selecting him shows the strip of chosen contacts.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals(View.VISIBLE, group.findViewById(R.id.recycler_view_contacts).getVisibility());
        click(group.findViewById(R.id.navigation_bar_right_text));
        Intent result = shadowOf(group).getResultIntent();
        assertEquals("Team", result.getStringExtra("topic"));
        // The result carries the topic, the chosen members' backend ids and the path of the
        // cropped 200x200 image.
        assertArrayEquals(new int[]{bobQbId}, result.getIntArrayExtra("users_list"));
        Bitmap image = BitmapFactory.decodeFile(result.getStringExtra("image"));
        assertEquals(200, image.getWidth());
        assertEquals(200, image.getHeight());
    }

    /** Picks the row at position from a list of count rows in SelectContactActivity started with the given extras. */
    private User select(Intent extras, int count, int position) {
        SelectContactActivity picker = Robolectric.buildActivity(SelectContactActivity.class, extras).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.list_view);
        assertEquals(count, list.getAdapter().getCount());
        list.performItemClick(null, position, 0);
        // A pick sets RESULT_OK before the user is read from the result.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent().getParcelableExtra("user");
    }

    private MainActivity startMain() {
        // setup() takes the activity through create, start and resume, which queues the first
        // sync.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        return mainController.get();
    }

    /** Runs the address-book sync that MainActivity started, as the device would, and delivers its broadcast. */
    private void sync() {
        // handleIntent runs the service's work on the test thread, so the cache is filled when it
        // returns.
        Robolectric.buildIntentService(ContactsSyncService.class, startedService(ContactsSyncService.class)).create().handleIntent();
        // The idle delivers the broadcast the service sent, and the tabs refresh on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The same sync with the session MainActivity would have set, for screens that need the contacts but not MainActivity. */
    private void syncedBook() {
        // Puts the token saved at registration into RestClient, as MainActivity would.
        RestClient.setToken(Prefs.with(RuntimeEnvironment.getApplication()).getString(Prefs.TOKEN));
        // An empty intent is enough here; no idle follows, so only the cache is filled.
        Robolectric.buildIntentService(ContactsSyncService.class, new Intent()).create().handleIntent();
    }

    /** The next start of this service (the app starts others too). */
    private static Intent startedService(Class<?> type) {
        Intent intent;
        do {
            // Starts of other services are discarded; when none are left, the intent is null and
            // getComponent throws, failing the test.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!type.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** The activity that from started (waiting for it), which must be of this type. */
    private static Intent next(Activity from, Class<?> type) throws Exception {
        // An array holds the result because the lambda can only capture effectively final locals.
        Intent[] next = new Intent[1];
        // Polls until an activity start is queued, since some starts follow background work.
        Stub.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private ContactDetailsActivity details(Intent intent) {
        // setup() brings the screen to resumed, so its views and listeners are ready.
        return Robolectric.buildActivity(ContactDetailsActivity.class, intent).setup().get();
    }

    /** Taps send message once the chat is connected; returns the chat that ChatActivity is started with. */
    private Chat sendMessage(ContactDetailsActivity details) throws Exception {
        Stub.waitFor(() -> ChatService.getInstance().isLoggedIn());
        click(details.findViewById(R.id.send_message));
        return next(details, ChatActivity.class).getParcelableExtra("chat");
    }

    /** Bob sends me a message of this type with files (content type, bytes, ...) stored on the chat backend; waits until it is cached. */
    private void bobSends(ChatMessage.CellType type, Object... files) throws Exception {
        // Counts Bob's attachment messages first, so the final wait sees the new one arrive.
        int before = ChatCache.getInstance().loadAttachmentMessagesForUser(bobQbId).size();
        // A fresh backend session token, used only to upload the files.
        String session = Stub.http("POST", "/qb/session", null, null).getAsJsonObject().get("token").getAsString();
        JsonArray attachments = new JsonArray();
        // files alternates content type and bytes, so i steps by two; the blob names are "f0",
        // "f2" and so on.
        for (int i = 0; i < files.length; i += 2) {
            JsonObject blob = Stub.http("POST", "/qb/blobs?name=f" + i, files[i + 1], "QB-Token: " + session).getAsJsonObject();
            JsonObject attachment = new JsonObject();
            attachment.addProperty("type", (String) files[i]);
            // Each attachment points at the uploaded blob by its id and public URL.
            attachment.addProperty("id", blob.get("id").getAsString());
            attachment.addProperty("url", blob.get("public_url").getAsString());
            attachments.add(attachment);
        }
        JsonObject properties = new JsonObject();
        properties.addProperty("CELL_TYPE_KEY", type.getLabelValue());
        // The size is the last file's length, e.g. 5000 for the video, the MP4 that follows its
        // preview.
        properties.addProperty("CELL_VALUE_KEY", String.valueOf(((byte[]) files[files.length - 1]).length));
        JsonObject message = new JsonObject();
        // Sent to my own backend user, so the message arrives in my chat with Bob.
        message.addProperty("recipient_id", ChatService.getInstance().getUserId());
        message.addProperty("body", "");
        message.add("properties", properties);
        message.add("attachments", attachments);
        // Posted with Bob's chat login, so the message comes from him.
        Stub.http("POST", "/qb/chat/message", message, "QB-Token: " + Stub.qbChatLogin(bobQbId, bobPhone.substring(1)));
        Stub.waitFor(() -> ChatCache.getInstance().loadAttachmentMessagesForUser(bobQbId).size() > before);
    }

    /** Taps the picture box and the source at this index; returns the camera or gallery request. */
    private static Intent pictureSource(Activity host, View box, int source) {
        click(box);
        // The idle lets the picture dialog show, so it can be found and clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
        return shadowOf(host).getNextStartedActivity();
    }

    /** Answers the crop screen that the host's fragment started, by running it. */
    private static void crop(FragmentActivity host) {
        // The crop request is the next activity the host started, after the picture result was
        // received.
        Intent intent = shadowOf(host).getNextStartedActivity();
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        // Returns the crop screen's own result code and data to the host, as the platform would
        // when it finishes.
        shadowOf(host).receiveResult(intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** A 300x200 photo, as the camera or the gallery hands it over. */
    private static File photo(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes the same bytes that jpeg() builds.
            out.write(jpeg());
        }
        return file;
    }

    private static byte[] jpeg() {
        // A 300x200 picture filled with red, wider than it is tall, so the crop to a square can be
        // checked.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90; the bytes are a complete JPEG file that BitmapFactory can decode.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static User user(String phone) {
        // Returns null when no user with this number was cached, as Eve's case shows.
        return UserCache.getInstance().findUserByPhone(phone);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Returns the first attached fragment of the type, and fails the test when there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.list_view);
    }

    private static String rowText(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // A fresh row from the adapter, with no view to reuse; it need not be laid out on screen.
        View row = adapter.getView(position, null, list);
        // View type 0 is a letter header, whose text sits in header_text; other rows show
        // user_name.
        return ((TextView) row.findViewById(adapter.getItemViewType(position) == 0 ? R.id.header_text : R.id.user_name)).getText().toString();
    }

    /** A tap; then the main looper runs, as between two taps (a ButterKnife click stays blocked until then). */
    private static void click(View view) {
        view.performClick();
        // Without the idle, ButterKnife would block the next click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

}
