/*
 * Robolectric tests that drive the settings tab of the main screen and each screen it opens,
 * checking what the views show, what is saved in preferences and the local database, and what
 * reaches the stub server. Every test starts from a freshly registered user: setUp starts the stub
 * server, signs up a new login, follows the start screen into the main screen, opens the settings
 * tab and waits for the chat login. Rows are opened through open and next, which build the started
 * activity for real. The main looper is advanced by idle after each click, so that views and
 * fragments settle before anything is asserted.
 */
package ru.lordanix.fragment.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Date;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.lordanix.R;
import ru.lordanix.Stub;
import ru.lordanix.activity.StartActivity;
import ru.lordanix.activity.main.MainActivity;
import ru.lordanix.activity.main.settings.UserStatusActivity;
import ru.lordanix.activity.registration.HelloActivity;
import ru.lordanix.cache.ChatCache;
import ru.lordanix.fragment.chat.ChatListFragment;
import ru.lordanix.cache.db.DB;
import ru.lordanix.model.ChatMessage;
import ru.lordanix.network.PicassoCustomDownloader;
import ru.lordanix.qb.ChatService;
import ru.lordanix.service.UploadService;
import ru.lordanix.stats.StatsManager;
import ru.lordanix.utils.Prefs;
import ru.lordanix.view.AnimImageView;
import com.soundcloud.android.crop.CropImageActivity;
import com.quickblox.content.QBContent;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBProgressCallback;
import stubserver.StubServer;

/** Jobs 28-32: the settings tab and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {
    /**
     * Counts users across tests and is static because JUnit makes a new instance per test; each
     * setUp increments it, so every test signs up a distinct login.
     */
    private static int users;
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private String phone;
    /**
     * Kept beside main so a test can pause and resume the main screen and make the settings
     * fragment show new data.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Root view of the settings fragment, found once the settings tab has been tapped and the
     * looper has run.
     */
    private View settings;

    @Before public void setUp() throws Exception {
        server = Stub.start();
        // Four-digit zero padding keeps the login at a fixed length; the third test, for example,
        // gets a suffix of 0003.
        String login = "7923110" + String.format("%04d", ++users);
        phone = "+" + login;
        Stub.register(login);
        // The start screen is only run to get the intent it launches next, so the main screen is
        // built with whatever extras that start routine passes on.
        Intent next = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        main.findViewById(R.id.tab_bar_container_settings).performClick();
        // Waiting for the chat login before idling keeps later chat and avatar actions from racing
        // the login.
        Stub.waitFor(() -> ChatService.getInstance().isLoggedIn());
        idle();
        settings = settings();
    }

    private View settings() {
        return page(SettingsFragment.class);
    }

    private View chatList() {
        return page(ChatListFragment.class);
    }

    /**
     * Returns the view of the first attached fragment of the given type, or null when none is
     * attached yet.
     */
    private View page(Class<?> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        return null;
    }

    @After public void tearDown() throws Exception {
        idle();
        Stub.stop();
    }

    /** Job 28: rename on Done (empty refused), a camera and then a gallery photo cropped and uploaded as the avatar, the status screen. */
    @Test public void profile() throws Exception {
        EditText name = settings.findViewById(R.id.user_name);
        // The rename checks rely on the profile name this registration gives.
        assertEquals("Me", name.getText().toString());
        name.setText("");
        // An empty name is refused with a toast, so the second attempt below is the first to reach
        // the server.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(app.getString(R.string.fragment_settings_user_name_too_short), ShadowToast.getTextOfLatestToast());
        name.setText("Anna");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Stub.waitFor(() -> app.getString(R.string.fragment_settings_user_updated).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Anna", server.user(phone).get("username").getAsString());
        assertEquals("Anna", Prefs.with(app).getUser().getFullName());

        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        // The capture intent gets an activity to resolve to, so the camera choice can start it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Media store queries are answered by the stub provider rather than by an empty
        // Robolectric store.
        Robolectric.setupContentProvider(Stub.MediaProvider.class, MediaStore.AUTHORITY);
        String avatar = null;
        // Loop index 0 picks the first dialog item, the camera, and 1 the gallery; each pass must
        // store a new avatar id, and avatar starts as null so the first pass checks that any id
        // was stored.
        for (int source = 0; source < 2; source++) { // take a photo, then choose an existing one
            ShadowToast.reset();
            settings.findViewById(R.id.user_image).performClick();
            idle();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(source);
            Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
            Intent answer = new Intent();
            if (source == 0) {
                assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick.getAction());
                // The camera is faked by writing a JPEG to the file path the app passed as its
                // output location; its result intent stays empty.
                jpeg(new File(((Uri) pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
            } else {
                assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
                // The gallery answer carries the picked file as its data URI, while the camera
                // answer carries none.
                answer.setData(Uri.fromFile(jpeg(new File(app.getCacheDir(), "picked.jpg"))));
            }
            shadowOf(main).receiveResult(pick, Activity.RESULT_OK, answer);
            Intent cropIntent = shadowOf(main).getNextStartedActivityForResult().intent;
            // The crop screen is run for real on the picked image, and its result code and intent
            // are handed back to the main screen.
            CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
            shadowOf(main).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
            Stub.waitFor(() -> app.getString(R.string.fragment_settings_user_updated).equals(ShadowToast.getTextOfLatestToast()));
            assertNotEquals(avatar, Prefs.with(app).getString(Prefs.USER_AVATAR));
            avatar = Prefs.with(app).getString(Prefs.USER_AVATAR);
            assertEquals(avatar, server.user(phone).get("avatar_id").getAsString());
            // The server must hold non-empty bytes under the same id that preferences and the user
            // record name.
            assertTrue(server.file(avatar).length > 0);
        }
        // a cancelled crop leaves the avatar as it was: nothing is loaded or uploaded
        settings.findViewById(R.id.user_image).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // Reuses the gallery file written by the loop's second pass.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "picked.jpg"))));
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The progress dialog is what an upload would show, so its absence shows that a cancelled
        // crop started no upload.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        Activity statusScreen = open(R.id.status_container);
        TextView save = statusScreen.findViewById(R.id.navigation_bar_right_text);
        EditText status = statusScreen.findViewById(R.id.status);
        assertFalse(save.isEnabled());
        status.setText("In a meeting until five, call later");
        // The 35-character text is cut to 25, so 25 is the limit; the counter shows what is left,
        // 0 here and 21 for the four letters of Busy.
        assertEquals(25, status.length());
        assertEquals("0", ((TextView) statusScreen.findViewById(R.id.text_counter)).getText().toString());
        status.setText("Busy");
        assertEquals("21", ((TextView) statusScreen.findViewById(R.id.text_counter)).getText().toString());
        assertTrue(save.isEnabled());
        save.performClick();
        Stub.waitFor(statusScreen::isFinishing);
        assertEquals("Busy", server.user(phone).get("status").getAsString());
        // Pausing and resuming the main screen is what makes the settings fragment show the new
        // status.
        controller.pause().resume();
        assertEquals("Busy", ((TextView) settings.findViewById(R.id.status)).getText().toString());

        // the status screen closed while its status is saved: the saved status is still kept
        settings.findViewById(R.id.status_container).performClick();
        idle();
        ActivityController<UserStatusActivity> closed = Robolectric.buildActivity(UserStatusActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ((EditText) closed.get().findViewById(R.id.status)).setText("Away");
        closed.get().findViewById(R.id.navigation_bar_right_text).performClick();
        // The status screen is destroyed right after Save is tapped, so the save has to finish
        // after it is gone.
        closed.pause().stop().destroy();
        Stub.waitFor(() -> "Away".equals(Prefs.with(app).getString("user_status")));
        assertEquals("Away", server.user(phone).get("status").getAsString());
    }

    /** Job 29: each privacy row's choice goes to the server and shows; a refused one is not kept. */
    @Test public void privacy() throws Exception {
        Activity privacy = open(R.id.privacy_label);
        // Each row holds the row to tap, the view that shows the choice, and the dialog item to
        // pick; item 1 reads as my contacts and item 2 as no one.
        int[][] rows = {{R.id.logged_in_container, R.id.logged_in, 2}, {R.id.photo_container, R.id.photo, 1}, {R.id.status_container, R.id.status, 2}};
        // Server keys in the same order as rows.
        String[] keys = {"privacy_last_seen", "privacy_avatar", "privacy_status"};
        for (int i = 0; i < 3; i++) {
            int[] row = rows[i];
            privacy.findViewById(row[0]).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row[2]);
            String shown = app.getString(row[2] == 1 ? R.string.fragment_privacy_my_contacts : R.string.fragment_privacy_no_one);
            Stub.waitFor(() -> shown.equals(text(privacy, row[1])));
            assertEquals(row[2], server.user(phone).get(keys[i]).getAsInt());
        }
        // a choice that the server refuses (the session ended) is not kept: the old one stays saved
        server.expire(Prefs.with(app).getString(Prefs.TOKEN));
        privacy.findViewById(R.id.photo_container).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The choice dialog must close before the stored value is read.
        Stub.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The avatar row still holds 1, the choice saved in the loop.
        assertEquals(1, Prefs.with(app).getInt("privacy_photo"));
    }

    /** Job 30: the save-to-gallery switch; the wallpaper grid marks the chat's default (21), then the picked one, which a chat shows. */
    @Test public void chatSettingsAndWallpapers() throws Exception {
        Activity chatSettings = open(R.id.chat_settings_label);
        Switch saveFiles = chatSettings.findViewById(R.id.save_files);
        assertFalse(saveFiles.isChecked());
        saveFiles.performClick();
        assertTrue(Prefs.with(app).getBoolean(Prefs.SAVE_FILES_TO_GALLERY, false));

        chatSettings.findViewById(R.id.chat_wallpapers).performClick();
        Activity wallpapers = next(chatSettings);
        GridView grid = wallpapers.findViewById(R.id.grid_view);
        // The helper reports the last position whose marker shows, so a result of 21 means the
        // default is marked.
        assertEquals(21, marked(grid));
        // Clicking the view that the adapter builds for position 3 selects that wallpaper.
        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        assertEquals(3, marked(grid));
        assertEquals(3, Prefs.with(app).getInt(Prefs.CHAT_BACKGROUND));

        // The peer login reuses this test's users counter, so it differs between tests.
        String peer = "7923119" + String.format("%04d", users);
        JsonObject m = new JsonObject();
        m.addProperty("recipient_id", Prefs.with(app).getUser().getId());
        m.addProperty("body", "hi");
        JsonObject properties = new JsonObject();
        properties.addProperty("CELL_TYPE_KEY", "CELL_TYPE_TEXT");
        m.add("properties", properties);
        // A text message from the peer to this user goes through the stub server, so a chat
        // appears in the chat list.
        Stub.http("POST", "/qb/chat/message", m, "QB-Token: " + Stub.qbChatLogin(Stub.qbSignUp(peer), peer));
        main.findViewById(R.id.tab_bar_container_chat).performClick();
        idle();
        ListView chats = chatList().findViewById(R.id.list_view);
        Stub.waitFor(() -> chats.getChildCount() == 1);
        chats.performItemClick(chats.getChildAt(0), 0, 0);
        ImageView background = next(main).findViewById(R.id.chat_background);
        // Position 3 maps to the resource ending in 04, which the opened chat shows as its
        // background.
        assertEquals(R.drawable.chat_background_04, shadowOf(background.getDrawable()).getCreatedFromResId());
    }

    /** The switch on: a received photo (its Picasso download) and a received video (UploadService) land in the gallery folders. */
    @Test public void saveReceivedFilesToGallery() throws Exception {
        ((Switch) open(R.id.chat_settings_label).findViewById(R.id.save_files)).performClick();
        // The file is uploaded through the QuickBlox content API so the message has a real id and
        // public URL to download.
        QBFile photo = QBContent.uploadFileTask(jpeg(new File(app.getCacheDir(), "photo.jpg")), true, null, (QBProgressCallback) null);
        ChatMessage image = received(ChatMessage.CellType.IMAGE, photo);
        // Reading and closing the download through the custom downloader is enough to put the
        // photo in the pictures folder.
        PicassoCustomDownloader.getInstance().load(Uri.parse(image.attachmentUrl), 0).getInputStream().close();
        assertEquals(1, gallery(Environment.DIRECTORY_PICTURES));

        QBFile clip = QBContent.uploadFileTask(jpeg(new File(app.getCacheDir(), "clip.mp4")), true, null, (QBProgressCallback) null);
        ChatMessage video = received(ChatMessage.CellType.VIDEO, clip);
        // The upload service is started with the received video message, and it is what copies the
        // clip into the movies folder.
        Robolectric.buildService(UploadService.class, new Intent().putExtra(UploadService.PARAM_MESSAGE, video)).create().startCommand(0, 1);
        Stub.waitFor(() -> gallery(Environment.DIRECTORY_MOVIES) == 1);
    }

    /** Job 31 and the welcome screen's clear: counters shown, still saved after the clear, Reset zeroes them and stamps the date. */
    @Test public void statistics() throws Exception {
        // The welcome screen is run first, and the stats recorded after it must still be saved.
        Robolectric.buildActivity(HelloActivity.class).setup();
        StatsManager stats = StatsManager.getInstance();
        stats.onMessageSent(1500);
        stats.onMessageReceived(2, 300);
        stats.onFileSent(2500000);
        // Row 1 of the stats table already reads 1 after one sent message, so the counter is
        // written to the database.
        Cursor c = DB.getInstance().getDatabase().rawQuery("select value from user_stats where id=?", new String[]{"1"});
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();

        Activity screen = open(R.id.stats_label);
        assertEquals("1", text(screen, R.id.messages_sent));
        // The 1500 bytes sent show as 1.5 kilobytes, and the 2,500,000 bytes of files show below
        // as 2.5 megabytes, so both divide by a thousand.
        assertEquals(String.format("%.01f %s", 1.5f, app.getString(R.string.fragment_statistics_stats_kbyte)), text(screen, R.id.messages_sent2));
        assertEquals("2", text(screen, R.id.messages_received));
        assertEquals(String.format("%.01f %s", 2.5f, app.getString(R.string.fragment_statistics_stats_mbyte)), text(screen, R.id.files_sent));
        // Before any reset the last-reset line is filled with the no string.
        assertEquals(app.getString(R.string.fragment_statistics_last_reset, app.getString(R.string.no)), text(screen, R.id.last_reset));
        screen.findViewById(R.id.reset).performClick();
        assertEquals("0", text(screen, R.id.messages_sent));
        assertEquals("0 " + app.getString(R.string.fragment_statistics_stats_byte), text(screen, R.id.total_sent));
        // The reset stamps the current time; one minute of slack covers the time the test takes.
        assertTrue(stats.getLastResetDate().getTime() > new Date().getTime() - 60000);
    }

    /** Job 32: about and write-to-us pages in the web view screen, tell a friend, clear all chats. */
    @Test public void aboutShareAndClearChats() throws Exception {
        Activity about = open(R.id.about_label);
        assertEquals("http://app.example/en/about_program/", shadowOf((WebView) about.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals(app.getString(R.string.fragment_settings_about_label), text(about, R.id.navigation_bar_caption));
        Activity contacts = open(R.id.write_to_lordanix_label);
        assertEquals("http://app.example/en/contacts/", shadowOf((WebView) contacts.findViewById(R.id.webview)).getLastLoadedUrl());

        settings.findViewById(R.id.tell_friend_label).performClick();
        idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is carried inside the chooser as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.share_lordanix_text), share.getStringExtra(Intent.EXTRA_TEXT));

        // A cached message gives the clear something to remove.
        ChatMessage message = received(ChatMessage.CellType.TEXT, null);
        settings.findViewById(R.id.clear_all_chats).performClick();
        // Clearing happens only after the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(ChatCache.getInstance().loadChatMessages(message.chatId, 20, 0, 0).isEmpty());
    }

    /** The settings sprite plays, and plays on after its view is detached and attached again. */
    @Test public void spriteRestartsAfterDetach() throws Exception {
        AnimImageView sprite = settings.findViewById(R.id.animated_image);
        // A pixel other than 0 means the sprite has drawn a frame.
        Stub.waitFor(() -> frame(sprite) != 0);
        ViewGroup parent = (ViewGroup) sprite.getParent();
        // Removing and adding the view detaches it and attaches it again.
        parent.removeView(sprite);
        parent.addView(sprite, 0);
        int first = frame(sprite);
        // The pixel must change after reattaching, which shows the animation kept running.
        Stub.waitFor(() -> frame(sprite) != first);
    }

    /** Taps a settings row (ButterKnife takes the next tap only once the looper ran) and builds the screen it starts. */
    private Activity open(int label) {
        settings.findViewById(label).performClick();
        idle();
        return next(main);
    }

    /** Builds the activity that from started last. */
    private static Activity next(Activity from) {
        // Takes the next started activity of from and consumes it, so each call sees a newer one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            // A class that cannot be loaded fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * Saves a message from another sender into chat 1 of the local cache, with an attachment id
     * and URL when a file is given.
     */
    private ChatMessage received(ChatMessage.CellType type, QBFile file) {
        ChatMessage m = new ChatMessage();
        m.chatId = 1;
        m.senderId = 999;
        // The nano time keeps message ids distinct across calls.
        m.messageId = "m" + System.nanoTime();
        m.dateSent = new Date();
        m.cellType = type.getValue();
        m.body = "hi";
        if (file != null) {
            m.attachmentId = file.getId();
            m.attachmentUrl = file.getPublicUrl();
        }
        ChatCache.getInstance().saveChatMessage(m);
        return m;
    }

    /**
     * Writes a small 60 by 40 JPEG to file and returns the same file, so it can be passed straight
     * on.
     */
    private static File jpeg(File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static int gallery(String type) {
        String[] files = Environment.getExternalStoragePublicDirectory(type).list();
        // File.list returns null when the folder does not exist, which counts as empty.
        return files == null ? 0 : files.length;
    }

    /** The position whose marker shows in the wallpaper grid. */
    private static int marked(GridView grid) {
        // Stays -1 when no position shows its marker; when several do, the last one wins.
        int found = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Passing null as the recycled view makes the adapter build a fresh view for each
            // position.
            if (grid.getAdapter().getView(i, null, grid).findViewById(R.id.select_marker).getVisibility() == View.VISIBLE) {
                found = i;
            }
        }
        return found;
    }

    /** A pixel of the sprite as drawn now (0 while nothing is drawn). */
    private static int frame(AnimImageView view) {
        // Bitmap.createBitmap refuses a zero size, so an unlaid view still gets a 1 by 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        // The centre pixel is sampled, so a frame that changes only at its edges would read the
        // same.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper with its clock moved on, so that layout passes run. */
    private static void idle() {
        // Advancing the clock by half a second also runs posted and delayed tasks that are due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
