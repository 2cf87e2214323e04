/*
 * Drives the chat screen through whole user jobs under Robolectric: sending and receiving smiles,
 * photos, videos, voice, contact cards, the long-press popup, translation, and the upload queue.
 * Each test first calls open(), which registers me and Ann on the stub server and walks from the
 * start screen through the chats tab into Ann's ChatActivity. Other users act through the HTTP
 * helpers say, sayMedia and blob. The device's camera, gallery and pickers are played by shoot,
 * answer, back and pickContact, which parcel intents and hand results back while the chat screen
 * is paused. UploadService starts are run by pump(), which setUp also hands to Stub to run while a
 * test waits; the service's broadcasts pile up in events in arrival order, and index() searches
 * them to check what happened and in what order.
 */
package ru.lordanix.fragment.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ru.lordanix.R;
import ru.lordanix.Stub;
import ru.lordanix.Stub.Peer;
import ru.lordanix.activity.StartActivity;
import ru.lordanix.activity.main.ChatActivity;
import ru.lordanix.activity.main.ChatMediaActivity;
import ru.lordanix.activity.main.ContactDetailsActivity;
import ru.lordanix.activity.main.MainActivity;
import ru.lordanix.activity.main.PickMediaActivity;
import ru.lordanix.activity.main.SelectContactActivity;
import ru.lordanix.anims.AnimCache;
import ru.lordanix.anims.model.Animation;
import ru.lordanix.anims.model.AnimationPack;
import ru.lordanix.cache.ChatCache;
import ru.lordanix.model.ChatMessage;
import ru.lordanix.network.PicassoCustomDownloader;
import ru.lordanix.qb.ChatService;
import ru.lordanix.service.UploadService;
import ru.lordanix.translate.LanguageMap;
import ru.lordanix.utils.StorageUtils;
import ru.lordanix.view.AnimImageView;
import stubserver.StubServer;

/**
 * Jobs 14-19 on the chat screen with Ann (smiles, photos and videos, voice, contacts, the message popup, translation)
 * and the upload queue. Other users act over the stub server; keyboard, camera, gallery, microphone and player are the
 * device's part, answered by the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatMediaJobsTest.Keyboard.class)
public class ChatMediaJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    /**
     * My user id from Stub.register; say() sends every peer message to it as recipient_id.
     */
    private int myId;
    /**
     * Set by open(); its chat token signs say() and blob() requests, so everything from the other
     * side comes from Ann.
     */
    private Peer ann;
    /** Id of Ann's first message. */
    private String firstWords;
    /**
     * Kept so that answer() can pause and resume the chat screen around a delivered result.
     */
    private ActivityController<ChatActivity> chat;
    private ChatActivity screen;
    /**
     * The chat's message list, which row() callers and newest() search for rows.
     */
    private RecyclerView messages;
    /**
     * Null until pump() meets the first UploadService start; after that, every start goes to this
     * one instance, as it would on the device.
     */
    private ServiceController<UploadService> uploads;
    /** UploadService's broadcasts, in the order they arrived. */
    private final List<Intent> events = new ArrayList<>();
    /**
     * Registered in setUp for the five UploadService actions and removed in tearDown; index()
     * relies on the arrival order it keeps.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };

    /**
     * Starts the stub server and sets pump as the hook Stub runs while waiting, so upload work
     * started by the app keeps moving during Stub.waitFor.
     */
    @Before public void setUp() throws Exception {
        server = Stub.start();
        Stub.whileWaiting = this::pump;
        // After the cache is cleared, archives 301 and 302 are also removed by archive id, so both
        // animations start out unknown. smiles asserts this for 301, and uploadQueue needs 302 to
        // be fetched.
        AnimCache.getInstance().clearAll(app);
        for (String archive : new String[]{"anim_301.zip", "anim_302.zip"}) {
            Animation shopOnly = new Animation();
            shopOnly.archiveId = archive;
            AnimCache.getInstance().removeCachedAnimation(shopOnly);
        }
        // Covers every UploadService action that index() looks up in the tests.
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"file_uploaded", "upload_progress", "download_progress", "download_finished", "anim_downloaded"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(Media.class, "gallery");
        // Every player source reports a duration of 1000 ms with no preparation delay; voice
        // expects a seek bar maximum of 1000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After public void tearDown() throws Exception {
        // height is static and read by the Keyboard shadow, so it must be reset or the next test
        // would start with a shortened display.
        Keyboard.height = 0;
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        Stub.stop();
    }

    /** Job 14: the marker icon shows the packs; a long press previews until release, a tap sends; a received unknown smile is looked up, downloaded and played. */
    @Test public void smiles() throws Exception {
        // Each test passes a different base number, so the users it registers never clash with
        // another test's.
        open("792400000", "hi");
        screen.findViewById(R.id.icon_marker).performClick();
        // The Keyboard shadow now reports a visible frame 300 px shorter, and the layout request
        // lets the window see the change before the test waits for the popup.
        Keyboard.height = 300;
        screen.getWindow().getDecorView().requestLayout();
        Stub.waitFor(() -> shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing());
        RecyclerView packs = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.recycler_view_packs);
        RecyclerView anims = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.recycler_view_anims);
        // The pack strip must hold one item for each downloaded pack in the cache.
        List<AnimationPack> downloaded = AnimCache.getInstance().loadPacks(true);
        assertEquals(downloaded.size(), packs.getAdapter().getItemCount());
        List<Animation> first = AnimCache.getInstance().loadAnimations(downloaded.get(0).id);
        // The grid is counted only once its laid-out children match the first pack's animations.
        Stub.waitFor(() -> anims.getChildCount() == first.size());
        View wave = anims.getChildAt(0).findViewById(R.id.anim_pack);
        View preview = screen.findViewById(R.id.animation_preview_container);
        // A long press shows the preview; the ACTION_UP from touch() must hide it again, with no
        // click in between.
        wave.performLongClick();
        assertEquals(View.VISIBLE, preview.getVisibility());
        touch(wave, MotionEvent.ACTION_UP);
        assertEquals(View.GONE, preview.getVisibility());
        // A plain tap sends the smile; the message Ann gets must carry the first animation's id in
        // CELL_VALUE_KEY.
        wave.performClick();
        assertEquals(String.valueOf(first.get(0).id), property(Stub.message(ann, app.getString(R.string.message_type_smile)), "CELL_VALUE_KEY"));

        // Confirms setUp left 301 unknown, so showing the received smile has to fetch it.
        assertNull(AnimCache.getInstance().loadAnimation(301));
        say(ann, app.getString(R.string.message_type_smile), null, "CELL_TYPE_KEY", "CELL_TYPE_SMILE", "CELL_VALUE_KEY", "301");
        // Waits until a received smile row shows animation 301 and the view's private timer field,
        // read by reflection, is set; the test takes that as the animation playing.
        Stub.waitFor(() -> {
            View row = newest(R.id.chat_smile, true);
            AnimImageView smile = row != null ? (AnimImageView) row.findViewById(R.id.chat_smile) : null;
            return smile != null && smile.getCurrentAnimation() != null && smile.getCurrentAnimation().id == 301
                    && ReflectionHelpers.getField(smile, "timer") != null;
        });
        // After the smile is shown, its sprite must be on disk.
        assertTrue(AnimCache.getInstance().isAnimationSpriteExists(AnimCache.getInstance().loadAnimation(301)));
    }

    /** Job 15: camera photo, one more, crop, delete, caption; a camera video; both uploaded and sent; the image opens the viewer; a received video plays once downloaded. */
    @Test public void photosAndVideos() throws Exception {
        open("792400001", "hi");
        // Item 0 of the attach menu starts the camera for a result.
        ShadowActivity.IntentForResult camera = menu(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The first shot is 80x60, so a later check can tell it apart from the 30x30 cropped
        // result.
        shoot(camera.intent, jpeg(80, 60));
        // The chat screen answers the camera result by asking for the pick screen; that request
        // builds PickMediaActivity.
        ShadowActivity.IntentForResult pickRequest = answer(camera.intent, Activity.RESULT_OK, new Intent());
        ActivityController<PickMediaActivity> picking = Robolectric.buildActivity(PickMediaActivity.class, pickRequest.intent).setup();
        PickMediaActivity pick = picking.get();
        RecyclerView strip = pick.findViewById(R.id.recycler_view);
        idle(0);
        String second = null;
        // Tapping the strip's last item asks the camera for another shot. Two rounds add a 30x30
        // and a 40x40 picture, leaving four items in the strip.
        for (int side : new int[]{30, 40}) {
            strip.getChildAt(strip.getAdapter().getItemCount() - 1).performClick();
            Intent more = shadowOf(pick).getNextStartedActivityForResult().intent;
            String shot = shoot(more, jpeg(side, side));
            // Keeps the path of the first extra shot (30x30), which the crop later has to target.
            second = second == null ? shot : second;
            shadowOf(pick).receiveResult(more, Activity.RESULT_OK, new Intent());
            idle(0);
        }
        assertEquals(4, strip.getAdapter().getItemCount());
        // the second shot chosen, the screen recreated (rotation), the third deleted: the second stays the one cropped
        strip.getChildAt(1).performClick();
        pick = picking.recreate().get();
        strip = pick.findViewById(R.id.recycler_view);
        idle(0);
        // After recreation, item 2 is the 40x40 shot; deleting it must not change the selection
        // away from the second shot.
        strip.getChildAt(2).findViewById(R.id.delete_icon).performClick();
        pick.findViewById(R.id.navigation_bar_crop).performClick();
        Intent cropIntent = shadowOf(pick).getNextStartedActivityForResult().intent;
        // The crop request must point at the second shot's file, showing that the selection
        // survived both the rotation and the deletion.
        assertEquals(second, cropIntent.getData().getPath());
        // The crop screen runs for real, and its result code and intent are handed back to the
        // pick screen as the device would.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        shadowOf(pick).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle(0);
        // Deletes the 80x60 first shot, so only the cropped picture is left to send with the
        // caption.
        strip.getChildAt(0).findViewById(R.id.delete_icon).performClick();
        ((EditText) pick.findViewById(R.id.message_edit_text)).setText("look");
        pick.findViewById(R.id.navigation_bar_right_text).performClick();
        back(pickRequest.intent, pick);
        // Right after sending, the row shows the pending mark in its date text.
        assertTrue(mark(row(messages, "look"), R.string.message_mark_pending));
        JsonObject photo = Stub.message(ann, app.getString(R.string.message_type_photo));
        assertEquals("look", property(photo, "CELL_DESC_KEY"));
        // The uploaded JPEG must be the cropped 30x30 square, not the 80x60 original.
        Bitmap cropped = bitmap(get(attachment(photo, "image/jpeg")));
        assertEquals(30, cropped.getWidth());
        assertEquals(30, cropped.getHeight());
        // Waits for ChatService to cache the sent message and for the pending mark to clear; the
        // cached local id is what the UploadService broadcasts carry.
        Stub.waitFor(() -> cached(photo.get("id").getAsString()) != null && !mark(row(messages, "look"), R.string.message_mark_pending));
        long photoId = cached(photo.get("id").getAsString()).id;
        // A 100% progress broadcast for the photo's local id must have arrived.
        Stub.waitFor(() -> index("upload_progress", photoId, 100) >= 0);
        // Tapping the photo row opens ChatMediaActivity with that message as a parcelable extra,
        // and its pager holds exactly this one image.
        row(messages, "look").performClick();
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatMediaActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(photoId, ((ChatMessage) viewer.getParcelableExtra("message")).id);
        ChatMediaActivity images = Robolectric.buildActivity(ChatMediaActivity.class, viewer).setup().get();
        assertEquals(1, ((ViewPager) images.findViewById(R.id.chat_media_pager)).getAdapter().getCount());

        // every shot deleted: the screen outlives a tap on the crop button and a recreation (rotation)
        camera = menu(0);
        // A 10x10 shot whose only strip item is deleted next; the test passes as long as the crop
        // tap and the recreation throw nothing.
        shoot(camera.intent, jpeg(10, 10));
        picking = Robolectric.buildActivity(PickMediaActivity.class, answer(camera.intent, Activity.RESULT_OK, new Intent()).intent).setup();
        idle(0);
        ((RecyclerView) picking.get().findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.delete_icon).performClick();
        picking.get().findViewById(R.id.navigation_bar_crop).performClick();
        picking.recreate();
        idle(0);

        // a clip that the platform can't read gets no preview; sent, it stays pending and the next clip still goes out
        camera = menu(1);
        // Writes 300 bytes that are not a real video, with no metadata registered for that path.
        String unreadable = shoot(camera.intent, bytes(300));
        pickRequest = answer(camera.intent, Activity.RESULT_OK, new Intent());
        pick = Robolectric.buildActivity(PickMediaActivity.class, pickRequest.intent).setup().get();
        pick.findViewById(R.id.navigation_bar_right_text).performClick();
        back(pickRequest.intent, pick);

        // Item 1 of the attach menu is the video camera.
        camera = menu(1);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        byte[] clip = bytes(5000);
        String clipPath = shoot(camera.intent, clip);
        // Registers the clip as 32x24 and 1000 ms long, with one frame at 500000 µs (halfway
        // through), so the platform can make a preview from it.
        ShadowMediaMetadataRetriever.addMetadata(clipPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "32");
        ShadowMediaMetadataRetriever.addMetadata(clipPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "24");
        ShadowMediaMetadataRetriever.addMetadata(clipPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addFrame(clipPath, 500000, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        pickRequest = answer(camera.intent, Activity.RESULT_OK, new Intent());
        pick = Robolectric.buildActivity(PickMediaActivity.class, pickRequest.intent).setup().get();
        // the strip's preview of the video is made before the user sends it
        String preview = clipPath.substring(0, clipPath.lastIndexOf('.')) + ".jpg";
        Stub.waitFor(() -> {
            Bitmap made = BitmapFactory.decodeFile(preview);
            return made != null && made.getWidth() == 32;
        });
        pick.findViewById(R.id.navigation_bar_right_text).performClick();
        back(pickRequest.intent, pick);
        JsonObject video = Stub.message(ann, app.getString(R.string.message_type_video));
        // CELL_VALUE_KEY holds the clip's byte count, 5000.
        assertEquals("5000", property(video, "CELL_VALUE_KEY"));
        assertArrayEquals(clip, get(attachment(video, "video/quicktime")));
        // The uploaded preview must be the 32-pixel-wide frame registered above.
        assertEquals(32, bitmap(get(attachment(video, "image/jpeg"))).getWidth());
        // The unreadable clip got no .jpg beside it.
        assertFalse(new File(unreadable.substring(0, unreadable.lastIndexOf('.')) + ".jpg").exists());
        // Only the unreadable clip is left unsent; the readable one went out after it.
        assertEquals(1, ChatCache.getInstance().findUnsentMessages().size());

        byte[] film = bytes(7000);
        // Ann sends a 20x20 preview and a 7000-byte film; sayMedia puts the film's size (the last
        // file) into CELL_VALUE_KEY.
        ChatMessage filmMessage = cached(sayMedia("CELL_TYPE_VIDEO", blob("image/jpeg", jpeg(20, 20)), blob("video/quicktime", film)));
        Stub.waitFor(() -> newest(R.id.play_button, true) != null);
        // 7000 bytes are shown as 7kb.
        assertEquals("7kb", ((TextView) newest(R.id.play_button, true).findViewById(R.id.attachment_size)).getText().toString());
        // The first tap only downloads the film; the test waits for download_finished with any
        // progress, then checks that a 100% progress broadcast came before it.
        newest(R.id.play_button, true).performClick();
        Stub.waitFor(() -> index("download_finished", filmMessage.id, -1) >= 0);
        assertTrue(index("download_progress", filmMessage.id, 100) >= 0);
        // Once downloaded, a second tap opens an external player with ACTION_VIEW and video/mp4,
        // and the played file must hold exactly the film's bytes.
        newest(R.id.play_button, true).performClick();
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/mp4", player.getType());
        assertArrayEquals(film, Files.readAllBytes(new File(player.getData().getPath()).toPath()));
    }

    /** Job 16: holding the microphone records with a running time, releasing sends it; a received voice message plays with its seek bar. */
    @Test public void voice() throws Exception {
        open("792400002", "hi");
        View mic = screen.findViewById(R.id.icon_voice);
        TextView length = screen.findViewById(R.id.record_audio_length);
        // A long press starts recording and shows the recording panel.
        mic.performLongClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.record_audio_container).getVisibility());
        // Advancing the main looper 1100 ms is enough for the running time to reach 00:01.
        idle(1100);
        // Exactly one .m4a file must exist in app storage: the recording in progress.
        File[] recordings = new File(StorageUtils.getStoragePath(app)).listFiles((dir, name) -> name.endsWith(".m4a"));
        assertEquals(1, recordings.length);
        byte[] sound = bytes(3000);
        // Overwrites the recording with 3000 known bytes, so the uploaded audio can be compared
        // byte for byte.
        Files.write(recordings[0].toPath(), sound);
        Stub.waitFor(() -> "00:01".equals(length.getText().toString()));
        // Releasing the microphone hides the panel and sends the recording.
        touch(mic, MotionEvent.ACTION_UP);
        assertEquals(View.GONE, screen.findViewById(R.id.record_audio_container).getVisibility());
        JsonObject voice = Stub.message(ann, app.getString(R.string.message_type_audio));
        // CELL_VALUE_KEY carries the 3000 written bytes' count.
        assertEquals("3000", property(voice, "CELL_VALUE_KEY"));
        assertArrayEquals(sound, get(attachment(voice, "audio/mpeg")));

        // A received 2000-byte voice message; as with video, the first tap downloads and the
        // second plays.
        ChatMessage received = cached(sayMedia("CELL_TYPE_AUDIO", blob("audio/mpeg", bytes(2000))));
        Stub.waitFor(() -> newest(R.id.audio_seek_bar, true) != null);
        newest(R.id.audio_seek_bar, true).performClick();
        Stub.waitFor(() -> index("download_finished", received.id, -1) >= 0);
        newest(R.id.audio_seek_bar, true).performClick();
        SeekBar seekBar = newest(R.id.audio_seek_bar, true).findViewById(R.id.audio_seek_bar);
        // The maximum of 1000 matches the duration that the setUp media info reports for every
        // source.
        assertEquals(1000, seekBar.getMax());
        idle(500);
        // After 500 ms of looper time, playback has moved the seek bar off zero.
        assertTrue(seekBar.getProgress() > 0);
    }

    /** Job 17: the attach menu sends a picked contact; a received contact opens its details, whose chat button brings its chat back (request 110). */
    @Test public void contacts() throws Exception {
        // Bob is in my contacts; his number differs from the open() numbers, so he is a third
        // user.
        Peer bob = Stub.peer("7924000033", "Bob");
        open("792400003", "hi");
        // Item 3 of the attach menu opens SelectContactActivity; choosing Bob sends his card to
        // Ann.
        pickContact(menu(3), "Bob");
        JsonObject card = Stub.message(ann, app.getString(R.string.message_type_contact));
        assertEquals("Bob", property(card, "CELL_USERNAME_KEY"));
        assertEquals(bob.phone, property(card, "CELL_PHONE_NUMBER_KEY"));

        // Ann sends a card named Bobby with Bob's phone; the row shows the name and phone on two
        // lines.
        say(ann, app.getString(R.string.message_type_contact), null, "CELL_TYPE_KEY", "CELL_TYPE_CONTACT",
                "CELL_USERNAME_KEY", "Bobby", "CELL_PHONE_NUMBER_KEY", bob.phone, "CELL_PHONE_LABEL_KEY", "Mobile");
        Stub.waitFor(() -> row(messages, "Bobby\n" + bob.phone) != null);
        row(messages, "Bobby\n" + bob.phone).performClick();
        ShadowActivity.IntentForResult details = shadowOf(screen).getNextStartedActivityForResult();
        // The low 16 bits are compared because the support library keeps the requesting fragment's
        // index in the upper bits of request codes started from fragments.
        assertEquals(ContactDetailsActivity.REQUEST_CODE, details.requestCode & 0xffff);
        // The details screen gets the intent parcelled, so its extras go through the same round
        // trip as on the device.
        ContactDetailsActivity detailsScreen = Robolectric.buildActivity(ContactDetailsActivity.class, parcelled(details.intent)).setup().get();
        // The chat button finishes the details screen; its result, handed back, must switch the
        // chat screen to Bob's chat.
        detailsScreen.findViewById(R.id.icon_chat).performClick();
        Stub.waitFor(detailsScreen::isFinishing);
        back(details.intent, detailsScreen);
        assertEquals("Bob", ((TextView) screen.findViewById(R.id.user_name)).getText().toString());
        ((EditText) screen.findViewById(R.id.chat_message_edit_text)).setText("hey bob");
        screen.findViewById(R.id.button_send_message).performClick();
        // The text typed after the switch must reach Bob.
        Stub.message(bob, "hey bob");
    }

    /** Job 18: long press: copy to the clipboard, delete locally, forward a video to a new chat and back to an existing one. */
    @Test public void popup() throws Exception {
        Peer bob = Stub.peer("7924000043", "Bob");
        open("792400004", "copy me");
        // Kept so the forwarded messages' video URL can be compared with the original upload's
        // public_url.
        JsonObject film = blob("video/quicktime", bytes(4000));
        sayMedia("CELL_TYPE_VIDEO", blob("image/jpeg", jpeg(20, 20)), film);
        Stub.waitFor(() -> row(messages, "copy me") != null && newest(R.id.play_button, true) != null);

        // Copy puts the row's text on the clipboard as the first item of the primary clip.
        popup(row(messages, "copy me"), R.id.dialog_copy_button);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Delete removes the row from the list and flags the cached message isDeleted, leaving it
        // in the cache.
        popup(row(messages, "copy me"), R.id.dialog_delete_button);
        assertNull(row(messages, "copy me"));
        assertTrue(ChatCache.getInstance().loadChatMessage(firstWords).isDeleted);

        // Forwarding Ann's video to Bob, who has no chat yet, must open Bob's chat and send a
        // video whose film URL is the original's. The preview URL must answer 200.
        popup(newest(R.id.play_button, true), R.id.dialog_forward_button);
        pickContact(shadowOf(screen).getNextStartedActivityForResult(), "Bob");
        Stub.waitFor(() -> "Bob".equals(((TextView) screen.findViewById(R.id.user_name)).getText().toString()));
        JsonObject forwarded = Stub.message(bob, app.getString(R.string.message_type_video));
        assertEquals("4000", property(forwarded, "CELL_VALUE_KEY"));
        assertEquals(film.get("public_url").getAsString(), attachment(forwarded, "video/quicktime"));
        get(attachment(forwarded, "image/jpeg"));

        // Forwards my copy in Bob's chat (a row not drawn at the left) once it is no longer
        // pending, this time back to Ann's existing chat.
        Stub.waitFor(() -> newest(R.id.play_button, false) != null && !mark(newest(R.id.play_button, false), R.string.message_mark_pending));
        popup(newest(R.id.play_button, false), R.id.dialog_forward_button);
        pickContact(shadowOf(screen).getNextStartedActivityForResult(), "Ann");
        assertEquals("Ann", ((TextView) screen.findViewById(R.id.user_name)).getText().toString());
        assertEquals(film.get("public_url").getAsString(), attachment(Stub.message(ann, app.getString(R.string.message_type_video)), "video/quicktime"));
    }

    /** Job 19: the translate icon opens the chat's settings (on, German); text rows then show translations; a tapped row opens its translation. */
    @Test public void translation() throws Exception {
        open("792400005", "hallo");
        ((EditText) screen.findViewById(R.id.chat_message_edit_text)).setText("hello");
        screen.findViewById(R.id.button_send_message).performClick();
        idle(0);
        // The translate icon replaces fragment_container's content with TranslateSettingsFragment.
        screen.findViewById(R.id.navigation_bar_translate_icon).performClick();
        idle(0);
        Fragment settings = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(settings instanceof TranslateSettingsFragment);
        ((CompoundButton) settings.getView().findViewById(R.id.translate_switch)).setChecked(true);
        // German's position in the language list is looked up through its code "de", so the click
        // stays right if the list's order changes.
        int german = LanguageMap.getInstance().getLanguages().indexOf(LanguageMap.getInstance().getLanguageFromCode("de"));
        ((ListView) settings.getView().findViewById(R.id.list_view)).performItemClick(null, german, german);
        // The left icon leaves the settings. The received row then shows "[en] hallo" and my row
        // shows "[de] hello".
        settings.getView().findViewById(R.id.navigation_bar_left_icon).performClick();
        idle(0);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        Stub.waitFor(() -> row(list, "[en] hallo") != null && row(list, "[de] hello") != null);

        // Tapping a translated row opens a fragment with the original text and, once it arrives,
        // its translation.
        row(list, "[en] hallo").performClick();
        idle(0);
        View translated = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals("hallo", ((TextView) translated.findViewById(R.id.message_text)).getText().toString());
        TextView translation = translated.findViewById(R.id.translation_text);
        Stub.waitFor(() -> "[en] hallo".equals(translation.getText().toString()));
    }

    /**
     * The upload queue: while the uploader waits on a slow gallery, an animation download and a camera photo are queued;
     * message tasks go first (the gallery upload that failed is retried), the animation comes last. A download whose file
     * is missing is reported as failed and leaves no file.
     */
    @Test public void uploadQueue() throws Exception {
        open("792400006", "hi");
        byte[] picture = jpeg(40, 40);
        Files.write(new File(app.getCacheDir(), "slow.jpg").toPath(), picture);
        Uri uri = Uri.parse("content://gallery/slow.jpg");
        // waiting tells the test that the uploader is stuck on the gallery; gate releases it.
        CountDownLatch waiting = new CountDownLatch(1), gate = new CountDownLatch(1);
        AtomicInteger reads = new AtomicInteger();
        // Only the first read on the "Upload data worker" thread is special. The || short-circuit
        // means reads counts worker-thread calls only, and other threads or later worker reads get
        // the picture at once. That first read signals waiting, blocks until gate opens, then
        // returns a stream whose read throws, so that upload fails and has to be retried.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            if (!"Upload data worker".equals(Thread.currentThread().getName()) || reads.incrementAndGet() > 1) {
                return new ByteArrayInputStream(picture);
            }
            waiting.countDown();
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
            return new InputStream() {
                @Override public int read() throws IOException {
                    throw new IOException("the gallery lost the file");
                }
            };
        });
        // Item 2 of the attach menu asks for ACTION_OPEN_DOCUMENT; the answer carries the gallery
        // URI with read permission.
        ShadowActivity.IntentForResult gallery = menu(2);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.intent.getAction());
        ShadowActivity.IntentForResult pickRequest = answer(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        PickMediaActivity pick = Robolectric.buildActivity(PickMediaActivity.class, pickRequest.intent).setup().get();
        pick.findViewById(R.id.navigation_bar_right_text).performClick();
        back(pickRequest.intent, pick);
        // Fails rather than hangs if the uploader never reaches the gallery within 10 seconds.
        assertTrue(waiting.await(10, TimeUnit.SECONDS));

        // Ann's smile 302 is unknown (see setUp); once its entry is loaded, the file download is
        // queued behind the stuck upload.
        say(ann, app.getString(R.string.message_type_smile), null, "CELL_TYPE_KEY", "CELL_TYPE_SMILE", "CELL_VALUE_KEY", "302");
        Stub.waitFor(() -> AnimCache.getInstance().loadAnimation(302) != null);
        // A camera photo is added to the queue while the gallery upload is still blocked.
        ShadowActivity.IntentForResult camera = menu(0);
        shoot(camera.intent, jpeg(30, 30));
        pickRequest = answer(camera.intent, Activity.RESULT_OK, new Intent());
        pick = Robolectric.buildActivity(PickMediaActivity.class, pickRequest.intent).setup().get();
        pick.findViewById(R.id.navigation_bar_right_text).performClick();
        back(pickRequest.intent, pick);
        // The gallery picture and the camera photo are the two unsent messages whose uploads are
        // checked for order.
        List<Long> rows = new ArrayList<>();
        for (ChatMessage m : ChatCache.getInstance().findUnsentMessages()) {
            rows.add(m.id);
        }
        assertEquals(2, rows.size());
        pump(); // the photo and the animation wait in the queue behind the stuck upload
        // Opens the gate: the blocked read now fails, and the queue must retry the gallery upload
        // and send the photo before fetching the animation.
        gate.countDown();
        Stub.waitFor(() -> index("anim_downloaded", 302, -1) >= 0);
        // Each message's file_uploaded broadcast must come before the animation's anim_downloaded.
        for (long id : rows) {
            int sent = index("file_uploaded", id, -1);
            assertTrue(sent >= 0 && sent < index("anim_downloaded", 302, -1));
        }
        // Two worker reads: the failed one and its retry.
        assertEquals(2, reads.get());

        // The film's attachment id is replaced with 9999 before Ann sends it; the test expects
        // this download to fail.
        JsonObject missing = blob("video/quicktime", bytes(100));
        missing.addProperty("id", 9999);
        ChatMessage lost = cached(sayMedia("CELL_TYPE_VIDEO", blob("image/jpeg", jpeg(20, 20)), missing));
        Stub.waitFor(() -> newest(R.id.play_button, true) != null);
        newest(R.id.play_button, true).performClick();
        Stub.waitFor(() -> index("download_finished", lost.id, -1) >= 0);
        // The failure comes as download_finished with a false "status" extra; the default of true
        // makes a missing extra fail the check.
        assertFalse(events.get(index("download_finished", lost.id, -1)).getBooleanExtra("status", true));
        idle(0);
        assertEquals(app.getString(R.string.fragment_chat_failed_to_download), ShadowToast.getTextOfLatestToast());
        // No file for the failed video may be left in the download cache.
        assertFalse(PicassoCustomDownloader.getInstance().isVideoExistsInCache(lost.attachmentUrl));
    }

    /** The device's media store (scans the camera's output file) and gallery (content://gallery/<name> in the cache dir). */
    public static class Media extends Stub.MediaProvider {
        /**
         * Every URI is reported as a JPEG.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{getContext().getCacheDir() + "/" + uri.getLastPathSegment()});
            return cursor;
        }

        /**
         * Only gallery URIs can be opened, read-only from the cache dir; any other authority
         * throws FileNotFoundException.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (!"gallery".equals(uri.getAuthority())) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /** The device's soft keyboard: while it is up, the window's visible frame ends above it. */
    @Implements(Display.class)
    public static class Keyboard extends ShadowDisplay {
        /**
         * Static so the test can set it on whichever shadow instance a display gets; 0 means no
         * keyboard.
         */
        static int height;
        @RealObject Display display;

        /**
         * Reports the full display minus the keyboard. On a display 800 px tall with height 300,
         * the rect is (0, 0, width, 500).
         */
        @Implementation
        protected void getRectSize(Rect outRect) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            outRect.set(0, 0, metrics.widthPixels, metrics.heightPixels - height);
        }
    }

    // ---- the user's side ----

    /** Me (number + "1"), Ann (number + "2", a contact) and her first words; start → chats tab → Ann's chat. */
    private void open(String number, String words) throws Exception {
        // Me and Ann get the base number plus "1" and plus "2"; "792400000" gives 7924000001 and
        // 7924000002.
        myId = Stub.register(number + "1");
        ann = Stub.peer(number + "2", "Ann");
        // Ann speaks first, so her chat exists in the chat list before the app starts.
        firstWords = say(ann, words, null);
        // The next activity that StartActivity starts is taken as the intent for MainActivity.
        Intent next = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        main.findViewById(R.id.tab_bar_container_chat).performClick();
        ListView chats = main.findViewById(R.id.list_view);
        // Uses the ChatListFragment's list if that fragment is among the fragments; otherwise it
        // keeps MainActivity's own list_view.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            chats = f instanceof ChatListFragment ? (ListView) f.getView().findViewById(R.id.list_view) : chats;
        }
        // Copied into an effectively final local so the wait lambda can use it.
        ListView list = chats;
        // Ann's row only counts once ChatService is logged in.
        Stub.waitFor(() -> ChatService.getInstance().isLoggedIn() && child(list, R.id.user_name, "Ann") != null);
        int i = list.indexOfChild(child(list, R.id.user_name, "Ann"));
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        // The intent MainActivity started after the click is checked to name ChatActivity, then
        // used to build the chat screen.
        chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        screen = chat.get();
        messages = screen.findViewById(R.id.recycler_view);
    }

    /** The attach menu's item (0 photo, 1 video, 2 gallery, 3 contact); returns the activity it starts for a result. */
    private ShadowActivity.IntentForResult menu(int item) {
        // The plus icon opens an alert dialog; each idle lets the dialog show and the click's work
        // run.
        screen.findViewById(R.id.icon_plus).performClick();
        idle(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle(0);
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /** Answers a chat screen's request as the device does (paused meanwhile, the result parcelled); returns its next request. */
    private ShadowActivity.IntentForResult answer(Intent request, int code, Intent data) {
        // The screen is paused while the result arrives and resumed afterwards, as on the device,
        // and the data goes through a parcel. The return value is the screen's next request for a
        // result, or null if it made none.
        chat.pause();
        shadowOf(screen).receiveResult(request, code, parcelled(data));
        chat.resume();
        idle(0);
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /** An intent as the device hands it from one screen to another: parcelled. */
    private static Intent parcelled(Intent intent) {
        // The parcel is rewound with setDataPosition(0) before reading back; otherwise the read
        // would start after the written data.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Lets the copy unparcel ChatMessage extras, such as the viewer's "message".
        copy.setExtrasClassLoader(ChatMessage.class.getClassLoader());
        return copy;
    }

    /** Hands a finished screen's result back to the chat screen, then runs the upload service it started. */
    private void back(Intent request, Activity finished) {
        // The result only means something if the screen finished itself.
        assertTrue(finished.isFinishing());
        answer(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Runs any UploadService start that handling the result asked for.
        pump();
    }

    /**
     * Opens SelectContactActivity from the given request, waits for the named contact's row, taps
     * it, and hands the result back to the chat screen.
     */
    private void pickContact(ShadowActivity.IntentForResult request, String name) throws Exception {
        assertEquals(SelectContactActivity.class.getName(), request.intent.getComponent().getClassName());
        SelectContactActivity select = Robolectric.buildActivity(SelectContactActivity.class, request.intent).setup().get();
        ListView contacts = select.findViewById(R.id.list_view);
        Stub.waitFor(() -> child(contacts, R.id.user_name, name) != null);
        int i = contacts.indexOfChild(child(contacts, R.id.user_name, name));
        contacts.performItemClick(contacts.getChildAt(i), i, contacts.getItemIdAtPosition(i));
        back(request.intent, select);
    }

    /**
     * A long press on the row opens the message dialog, then the given button in it is clicked,
     * with the looper idled after each step.
     */
    private void popup(View row, int button) {
        row.performLongClick();
        idle(0);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(button).performClick();
        idle(0);
    }

    /** The camera: the picture or video it takes, written to the requested output. */
    private static String shoot(Intent camera, byte[] data) throws Exception {
        // Writes to the file path of the EXTRA_OUTPUT URI that the app gave the camera; the caller
        // gets that path back to find the file later.
        String path = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        Files.write(new File(path).toPath(), data);
        return path;
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compressed at quality 90; only the dimensions matter to the tests.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static Bitmap bitmap(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    private static byte[] bytes(int n) {
        // Fills byte i with i*7 cut to 8 bits (i=37 gives 259, stored as 3), so the contents are
        // known and are not all zeros.
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * 7);
        }
        return b;
    }

    /** Starts every UploadService start the app asked for (one service, as on the device); set up to run while the test waits. */
    private void pump() {
        Intent intent;
        // Drains every started service from the app's queue; starts of services other than
        // UploadService are taken off and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (UploadService.class.getName().equals(intent.getComponent().getClassName())) {
                if (uploads == null) {
                    // Created on the first start only; every later start runs startCommand on the
                    // same instance with its own intent.
                    uploads = Robolectric.buildService(UploadService.class, intent).create();
                }
                uploads.withIntent(intent).startCommand(0, 0);
            }
        }
    }

    /** Position of the first UploadService broadcast of that action, local message id (or animation id) and progress (-1: any), or -1. */
    private int index(String action, long id, int progress) {
        for (int i = 0; i < events.size(); i++) {
            Intent e = events.get(i);
            ChatMessage m = e.getParcelableExtra("message");
            Animation a = e.getParcelableExtra("animation");
            // The id is taken from the "message" extra, else the "animation" extra, else the
            // "message_id" extra. The default of -2 keeps an event without any of these from
            // matching a real id, and -1 stays free to mean any id.
            long eventId = m != null ? m.id : a != null ? a.id : e.getLongExtra("message_id", -2);
            if (action.equals(e.getAction()) && (id == -1 || eventId == id) && (progress == -1 || e.getIntExtra("progress", -1) == progress)) {
                return i;
            }
        }
        return -1;
    }

    /** My cached copy of a message, once ChatService has it. */
    private ChatMessage cached(String messageId) throws Exception {
        // Polls until ChatService has stored the message under the server id, then reads it once
        // more for the caller.
        Stub.waitFor(() -> ChatCache.getInstance().loadChatMessage(messageId) != null);
        return ChatCache.getInstance().loadChatMessage(messageId);
    }

    // ---- the other users, over HTTP ----

    /** A message from p to me, dated after what I have sent so far; returns its id. */
    private String say(Peer p, String body, JsonArray attachments, String... properties) throws Exception {
        JsonObject m = new JsonObject();
        m.addProperty("recipient_id", myId);
        m.addProperty("body", body);
        m.addProperty("markable", true);
        m.addProperty("date_sent", System.currentTimeMillis() / 1000 + 1);
        JsonObject props = new JsonObject();
        // Text is the default type; the key/value pairs passed in, which must come in pairs, are
        // added after it and can replace it.
        props.addProperty("CELL_TYPE_KEY", "CELL_TYPE_TEXT");
        for (int i = 0; i < properties.length; i += 2) {
            props.addProperty(properties[i], properties[i + 1]);
        }
        m.add("properties", props);
        if (attachments != null) {
            m.add("attachments", attachments);
        }
        // Posted with the peer's QB-Token, so the server treats p as the sender; the reply's id is
        // the server message id.
        return Stub.http("POST", "/qb/chat/message", m, "QB-Token: " + p.chat).getAsJsonObject().get("id").getAsString();
    }

    /** A video (preview, film) or voice message from Ann with files in the store; returns its id. */
    private String sayMedia(String type, JsonObject... files) throws Exception {
        // Each blob's content_type, id and public_url become an attachment's type, id and url.
        JsonArray attachments = new JsonArray();
        for (JsonObject f : files) {
            JsonObject a = new JsonObject();
            a.add("type", f.get("content_type"));
            a.add("id", f.get("id"));
            a.add("url", f.get("public_url"));
            attachments.add(a);
        }
        String body = app.getString(type.equals("CELL_TYPE_VIDEO") ? R.string.message_type_video : R.string.message_type_audio);
        // CELL_VALUE_KEY is the size of the last file; for a preview plus a 7000-byte film, it is
        // "7000".
        return say(ann, body, attachments, "CELL_TYPE_KEY", type, "CELL_VALUE_KEY", files[files.length - 1].get("size").getAsString());
    }

    /** A file in the store as Ann uploads it: {id, uid, size, content_type, public_url}. */
    private JsonObject blob(String type, byte[] data) throws Exception {
        // Uploads the raw bytes as a public blob under Ann's token with the given content type;
        // anything but 201 fails the test before the JSON reply is parsed.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/qb/blobs?name=f&public=true").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("QB-Token", ann.chat);
        c.setRequestProperty("Content-Type", type);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(data);
        }
        assertEquals(201, c.getResponseCode());
        return JsonParser.parseString(new String(read(c.getInputStream()), "UTF-8")).getAsJsonObject();
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Fails the test unless the server answers 200; the body is returned whole.
        assertEquals(200, c.getResponseCode());
        return read(c.getInputStream());
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Copies 8 KB at a time until read returns -1.
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String property(JsonObject message, String key) {
        return message.getAsJsonObject("properties").get(key).getAsString();
    }

    /** The address of the message's file of that type. */
    private static String attachment(JsonObject message, String type) {
        // Returns the URL of the first attachment of that type and fails the test if there is
        // none.
        for (JsonElement a : message.getAsJsonArray("attachments")) {
            if (type.equals(a.getAsJsonObject().get("type").getAsString())) {
                return a.getAsJsonObject().get("url").getAsString();
            }
        }
        throw new AssertionError("no " + type + " in " + message);
    }

    // ---- views ----

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs what comes due; with 0 it runs only
        // what is already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void touch(View view, int action) {
        long t = SystemClock.uptimeMillis();
        // A single event of the given action at (1, 1) with no modifier keys, then an idle so the
        // handlers run.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
        idle(0);
    }

    /** The child of a list whose view of that id shows that text (null if none). */
    private static View child(ViewGroup list, int id, String text) {
        // Only laid-out children are checked, so a row scrolled out of view counts as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View t = list.getChildAt(i).findViewById(id);
            if (t instanceof TextView && text.equals(((TextView) t).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The message row showing this text (null if none). */
    private static View row(RecyclerView list, String text) {
        // Message rows are matched by the exact text of their chat_text view.
        return child(list, R.id.chat_text, text);
    }

    /** The newest shown row with a view of that id, received (drawn at the left) or mine; null if none. */
    private View newest(int id, boolean received) {
        // Scans adapter positions upward from 0 and returns the first laid-out row that has the
        // view and the right side; positions with no laid-out view are skipped. The row root is
        // cast to LinearLayout, and left horizontal gravity marks a received row.
        for (int i = 0; i < messages.getAdapter().getItemCount(); i++) {
            View v = messages.getLayoutManager().findViewByPosition(i);
            if (v != null && v.findViewById(id) != null
                    && ((((LinearLayout) v).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) == received) {
                return v;
            }
        }
        return null;
    }

    private boolean mark(View row, int mark) {
        // Status marks are read as the suffix of the row's chat_date text; a null row counts as
        // unmarked.
        return row != null && ((TextView) row.findViewById(R.id.chat_date)).getText().toString().endsWith(app.getString(mark));
    }
}
