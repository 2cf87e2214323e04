package ru.lordanix.fragment.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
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
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quickblox.users.model.QBUser;
import com.soundcloud.android.crop.CropImageActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDisplay;

import ru.lordanix.R;
import ru.lordanix.Stub;
import ru.lordanix.activity.StartActivity;
import ru.lordanix.activity.main.ChatActivity;
import ru.lordanix.activity.main.ChatMediaActivity;
import ru.lordanix.activity.main.ContactDetailsActivity;
import ru.lordanix.activity.main.MainActivity;
import ru.lordanix.activity.main.PickMediaActivity;
import ru.lordanix.activity.main.SelectContactActivity;
import ru.lordanix.anims.AnimCache;
import ru.lordanix.cache.ChatCache;
import ru.lordanix.cache.UserCache;
import ru.lordanix.model.Chat;
import ru.lordanix.model.ChatMessage;
import ru.lordanix.model.User;
import ru.lordanix.qb.ChatService;
import ru.lordanix.service.UploadService;
import ru.lordanix.translate.LanguageMap;
import ru.lordanix.utils.Prefs;
import ru.lordanix.utils.StorageUtils;
import ru.lordanix.view.AnimImageView;
import stubserver.StubServer;

/**
 * Jobs 14-19 on the chat screen (smiles, photos and videos, voice, contacts, the message popup, translation) and the
 * upload queue. Other users act over the stub server; camera, gallery, microphone and player are answered by the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChatMediaJobsTest.Keyboard.class)
public class ChatMediaJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private int myId;
    private ServiceController<UploadService> uploads;
    /** UploadService's broadcasts, in the order they arrived. */
    private final List<Intent> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };

    private static class Peer {
        int id;
        String chat, phone;
    }

    @Before public void setUp() throws Exception {
        server = Stub.start();
        ChatCache.getInstance().clearAll();
        UserCache.getInstance().clearAll();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"file_uploaded", "upload_progress", "download_progress", "download_finished", "anim_downloaded"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(Media.class, "gallery");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After public void tearDown() {
        Keyboard.height = 0;
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        Stub.stop();
    }

    /** Job 14: the marker icon shows the packs; a long press previews until release, a tap sends; a received unknown smile is looked up, downloaded and played. */
    @Test public void smiles() throws Exception {
        register("79240000001");
        Peer ann = peer("79240000002", "Ann");
        say(ann, "hi", null);
        ChatActivity screen = openChat("Ann").get();
        screen.findViewById(R.id.icon_marker).performClick();
        keyboard(screen.findViewById(R.id.recycler_view), 300);
        PopupWindow overlay = shadowOf(app).getLatestPopupWindow();
        until(overlay::isShowing);
        RecyclerView packs = overlay.getContentView().findViewById(R.id.recycler_view_packs);
        RecyclerView anims = overlay.getContentView().findViewById(R.id.recycler_view_anims);
        assertEquals(2, packs.getAdapter().getItemCount());
        until(() -> anims.getChildCount() == 2);
        View wave = anims.getChildAt(0).findViewById(R.id.anim_pack);
        View preview = screen.findViewById(R.id.animation_preview_container);
        wave.performLongClick();
        assertEquals(View.VISIBLE, preview.getVisibility());
        touch(wave, MotionEvent.ACTION_UP);
        assertEquals(View.GONE, preview.getVisibility());
        wave.performClick();
        JsonObject sent = message(ann, app.getString(R.string.message_type_smile));
        assertEquals("101", sent.getAsJsonObject("properties").get("CELL_VALUE_KEY").getAsString());

        assertNull(AnimCache.getInstance().loadAnimation(301));
        RecyclerView messages = screen.findViewById(R.id.recycler_view);
        say(ann, app.getString(R.string.message_type_smile), null, "CELL_TYPE_KEY", "CELL_TYPE_SMILE", "CELL_VALUE_KEY", "301");
        until(() -> {
            View row = newest(messages, R.id.chat_smile, true);
            AnimImageView smile = row != null ? (AnimImageView) row.findViewById(R.id.chat_smile) : null;
            return smile != null && smile.getCurrentAnimation() != null && smile.getCurrentAnimation().id == 301 && ReflectionHelpers.getField(smile, "timer") != null;
        });
        assertTrue(AnimCache.getInstance().isAnimationSpriteExists(AnimCache.getInstance().loadAnimation(301)));
    }

    /** Job 15: camera photo, one more, crop, delete, caption; a camera video; both uploaded and sent; the image opens the viewer; a received video plays once downloaded. */
    @Test public void photosAndVideos() throws Exception {
        register("79240000011");
        Peer ann = peer("79240000012", "Ann");
        say(ann, "hi", null);
        ActivityController<ChatActivity> chat = openChat("Ann");
        ChatActivity screen = chat.get();
        RecyclerView messages = screen.findViewById(R.id.recycler_view);

        ShadowActivity.IntentForResult camera = menu(screen, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shoot(camera.intent, 80, 60);
        ShadowActivity.IntentForResult pickRequest = answer(chat, camera.intent, Activity.RESULT_OK, new Intent());
        PickMediaActivity pick = Robolectric.buildActivity(PickMediaActivity.class, pickRequest.intent).setup().get();
        RecyclerView strip = pick.findViewById(R.id.recycler_view);
        idle(0);
        strip.getChildAt(1).performClick();
        Intent camera2 = shadowOf(pick).getNextStartedActivityForResult().intent;
        shoot(camera2, 30, 30);
        shadowOf(pick).receiveResult(camera2, Activity.RESULT_OK, new Intent());
        idle(0);
        assertEquals(3, strip.getAdapter().getItemCount());
        pick.findViewById(R.id.navigation_bar_crop).performClick();
        Intent cropIntent = shadowOf(pick).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        shadowOf(pick).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        idle(0);
        strip.getChildAt(1).findViewById(R.id.delete_icon).performClick();
        ((EditText) pick.findViewById(R.id.message_edit_text)).setText("look");
        pick.findViewById(R.id.navigation_bar_right_text).performClick();
        back(chat, pickRequest.intent, pick);
        View row = row(messages, "look");
        assertTrue(mark(row, R.string.message_mark_pending));
        JsonObject photo = message(ann, app.getString(R.string.message_type_photo));
        String photoMessageId = photo.get("id").getAsString();
        until(() -> ChatCache.getInstance().loadChatMessage(photoMessageId) != null);
        long photoId = ChatCache.getInstance().loadChatMessage(photoMessageId).id;
        assertEquals("look", photo.getAsJsonObject("properties").get("CELL_DESC_KEY").getAsString());
        byte[] uploaded = get(photo.getAsJsonArray("attachments").get(0).getAsJsonObject().get("url").getAsString());
        Bitmap cropped = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        assertEquals(60, cropped.getWidth());
        assertEquals(60, cropped.getHeight());
        until(() -> has("upload_progress", photoId, 100));
        until(() -> !mark(row(messages, "look"), R.string.message_mark_pending));
        row(messages, "look").performClick();
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatMediaActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(photoId, ((ChatMessage) viewer.getParcelableExtra("message")).id);

        camera = menu(screen, 1);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
        byte[] clip = bytes(5000);
        String clipPath = write(camera.intent, clip);
        ShadowMediaMetadataRetriever.addMetadata(clipPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "32");
        ShadowMediaMetadataRetriever.addMetadata(clipPath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "24");
        ShadowMediaMetadataRetriever.addMetadata(clipPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addFrame(clipPath, 500000, Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888));
        pickRequest = answer(chat, camera.intent, Activity.RESULT_OK, new Intent());
        pick = Robolectric.buildActivity(PickMediaActivity.class, pickRequest.intent).setup().get();
        pick.findViewById(R.id.navigation_bar_right_text).performClick();
        back(chat, pickRequest.intent, pick);
        JsonObject video = message(ann, app.getString(R.string.message_type_video));
        assertEquals("5000", video.getAsJsonObject("properties").get("CELL_VALUE_KEY").getAsString());
        assertArrayEquals(clip, get(attachment(video, "video/quicktime").get("url").getAsString()));
        byte[] thumbnail = get(attachment(video, "image/jpeg").get("url").getAsString());
        assertEquals(32, BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length).getWidth());

        byte[] film = bytes(7000);
        sayMedia(ann, "CELL_TYPE_VIDEO", blob(ann, "film.jpg", jpeg(20, 20)), "image/jpeg", blob(ann, "film.mp4", film), "video/quicktime");
        until(() -> newest(messages, R.id.play_button, true) != null);
        View filmRow = newest(messages, R.id.play_button, true);
        assertEquals("7kb", ((TextView) filmRow.findViewById(R.id.attachment_size)).getText().toString());
        filmRow.performClick();
        ChatMessage filmMessage = latest(ann);
        until(() -> has("download_finished", filmMessage.id, -1));
        assertTrue(has("download_progress", filmMessage.id, 100));
        newest(messages, R.id.play_button, true).performClick();
        Intent player = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/mp4", player.getType());
        assertArrayEquals(film, Files.readAllBytes(new File(player.getData().getPath()).toPath()));
    }

    /** Job 16: holding the microphone records with a running time, releasing sends it; a received voice message plays with its seek bar. */
    @Test public void voice() throws Exception {
        register("79240000021");
        Peer ann = peer("79240000022", "Ann");
        say(ann, "hi", null);
        ChatActivity screen = openChat("Ann").get();
        View mic = screen.findViewById(R.id.icon_voice);
        TextView length = screen.findViewById(R.id.record_audio_length);
        mic.performLongClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.record_audio_container).getVisibility());
        idle(1100);
        File[] recordings = new File(StorageUtils.getStoragePath(app)).listFiles((dir, name) -> name.endsWith(".m4a"));
        assertEquals(1, recordings.length);
        byte[] sound = bytes(3000);
        Files.write(recordings[0].toPath(), sound);
        until(() -> "00:01".equals(length.getText().toString()));
        touch(mic, MotionEvent.ACTION_UP);
        assertEquals(View.GONE, screen.findViewById(R.id.record_audio_container).getVisibility());
        JsonObject voice = message(ann, app.getString(R.string.message_type_audio));
        assertEquals("3000", voice.getAsJsonObject("properties").get("CELL_VALUE_KEY").getAsString());
        assertArrayEquals(sound, get(attachment(voice, "audio/mpeg").get("url").getAsString()));

        sayMedia(ann, "CELL_TYPE_AUDIO", blob(ann, "v.m4a", bytes(2000)), "audio/mpeg", null, null);
        RecyclerView messages = screen.findViewById(R.id.recycler_view);
        until(() -> newest(messages, R.id.audio_seek_bar, true) != null);
        newest(messages, R.id.audio_seek_bar, true).performClick();
        ChatMessage received = latest(ann);
        until(() -> has("download_finished", received.id, -1));
        newest(messages, R.id.audio_seek_bar, true).performClick();
        SeekBar seekBar = newest(messages, R.id.audio_seek_bar, true).findViewById(R.id.audio_seek_bar);
        assertEquals(1000, seekBar.getMax());
        idle(500);
        assertTrue(seekBar.getProgress() > 0);
    }

    /** Job 17: the attach menu sends a picked contact; a received contact opens its details, whose chat button brings its chat back (request 110). */
    @Test public void contacts() throws Exception {
        register("79240000031");
        Peer ann = peer("79240000032", "Ann");
        Peer bob = peer("79240000033", "Bob");
        say(ann, "hi", null);
        ActivityController<ChatActivity> chat = openChat("Ann");
        ChatActivity screen = chat.get();
        ShadowActivity.IntentForResult select = menu(screen, 3);
        pickContact(chat, select, "Bob");
        JsonObject card = message(ann, app.getString(R.string.message_type_contact)).getAsJsonObject("properties");
        assertEquals("Bob", card.get("CELL_USERNAME_KEY").getAsString());
        assertEquals(bob.phone, card.get("CELL_PHONE_NUMBER_KEY").getAsString());

        say(ann, app.getString(R.string.message_type_contact), null, "CELL_TYPE_KEY", "CELL_TYPE_CONTACT",
                "CELL_USERNAME_KEY", "Bobby", "CELL_PHONE_NUMBER_KEY", bob.phone, "CELL_PHONE_LABEL_KEY", "Mobile");
        RecyclerView messages = screen.findViewById(R.id.recycler_view);
        until(() -> row(messages, "Bobby\n" + bob.phone) != null);
        row(messages, "Bobby\n" + bob.phone).performClick();
        ShadowActivity.IntentForResult details = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ContactDetailsActivity.REQUEST_CODE, details.requestCode & 0xffff);
        ContactDetailsActivity detailsScreen = Robolectric.buildActivity(ContactDetailsActivity.class, details.intent).setup().get();
        detailsScreen.findViewById(R.id.icon_chat).performClick();
        until(detailsScreen::isFinishing);
        back(chat, details.intent, detailsScreen);
        assertEquals("Bob", ((TextView) screen.findViewById(R.id.user_name)).getText().toString());
        send(screen, "hey bob");
        message(bob, "hey bob");
    }

    /** Job 18: long press: copy to the clipboard, delete locally, forward a video to a new chat and back to an existing one. */
    @Test public void popup() throws Exception {
        register("79240000041");
        Peer ann = peer("79240000042", "Ann");
        Peer bob = peer("79240000043", "Bob");
        say(ann, "copy me", null);
        byte[] film = bytes(4000);
        JsonObject filmBlob = blob(ann, "f.mp4", film);
        sayMedia(ann, "CELL_TYPE_VIDEO", blob(ann, "f.jpg", jpeg(20, 20)), "image/jpeg", filmBlob, "video/quicktime");
        ActivityController<ChatActivity> chat = openChat("Ann");
        ChatActivity screen = chat.get();
        RecyclerView messages = screen.findViewById(R.id.recycler_view);
        until(() -> row(messages, "copy me") != null && newest(messages, R.id.play_button, true) != null);

        popup(row(messages, "copy me"), R.id.dialog_copy_button);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copy me", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        popup(row(messages, "copy me"), R.id.dialog_delete_button);
        idle(0);
        assertNull(row(messages, "copy me"));

        popup(newest(messages, R.id.play_button, true), R.id.dialog_forward_button);
        pickContact(chat, shadowOf(screen).getNextStartedActivityForResult(), "Bob");
        until(() -> "Bob".equals(((TextView) screen.findViewById(R.id.user_name)).getText().toString()));
        JsonObject forwarded = message(bob, app.getString(R.string.message_type_video));
        assertEquals("4000", forwarded.getAsJsonObject("properties").get("CELL_VALUE_KEY").getAsString());
        assertEquals(filmBlob.get("public_url").getAsString(), attachment(forwarded, "video/quicktime").get("url").getAsString());
        assertNotNull(attachment(forwarded, "image/jpeg").get("url").getAsString());

        until(() -> newest(messages, R.id.play_button, false) != null && !mark(newest(messages, R.id.play_button, false), R.string.message_mark_pending));
        popup(newest(messages, R.id.play_button, false), R.id.dialog_forward_button);
        pickContact(chat, shadowOf(screen).getNextStartedActivityForResult(), "Ann");
        assertEquals("Ann", ((TextView) screen.findViewById(R.id.user_name)).getText().toString());
        assertEquals(filmBlob.get("public_url").getAsString(), attachment(message(ann, app.getString(R.string.message_type_video)), "video/quicktime").get("url").getAsString());
    }

    /** Job 19: the translate icon opens the chat's settings (on, German); text rows then show translations; a tapped row opens its translation. */
    @Test public void translation() throws Exception {
        register("79240000051");
        Peer ann = peer("79240000052", "Ann");
        say(ann, "hallo", null);
        ChatActivity screen = openChat("Ann").get();
        send(screen, "hello");
        screen.findViewById(R.id.navigation_bar_translate_icon).performClick();
        idle(0);
        Fragment settings = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(settings instanceof TranslateSettingsFragment);
        ((CompoundButton) settings.getView().findViewById(R.id.translate_switch)).setChecked(true);
        ListView languages = settings.getView().findViewById(R.id.list_view);
        int german = LanguageMap.getInstance().getLanguages().indexOf(LanguageMap.getInstance().getLanguageFromCode("de"));
        languages.performItemClick(null, german, german);
        settings.getView().findViewById(R.id.navigation_bar_left_icon).performClick();
        idle(0);
        RecyclerView messages = screen.findViewById(R.id.recycler_view);
        until(() -> row(messages, "[en] hallo") != null && row(messages, "[de] hello") != null);

        row(messages, "[en] hallo").performClick();
        idle(0);
        View translated = screen.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals("hallo", ((TextView) translated.findViewById(R.id.message_text)).getText().toString());
        TextView translation = translated.findViewById(R.id.translation_text);
        until(() -> "[en] hallo".equals(translation.getText().toString()));
    }

    /**
     * The upload queue: while the uploader waits on a slow gallery, an animation download and a camera photo are queued;
     * message tasks go first, the gallery upload that failed is retried, the animation comes last. A download whose file
     * is missing is reported as failed and leaves no file.
     */
    @Test public void uploadQueue() throws Exception {
        register("79240000061");
        Peer ann = peer("79240000062", "Ann");
        say(ann, "hi", null);
        ActivityController<ChatActivity> chat = openChat("Ann");
        ChatActivity screen = chat.get();
        File picture = new File(app.getCacheDir(), "slow.jpg");
        Files.write(picture.toPath(), jpeg(40, 40));
        Uri uri = Uri.parse("content://gallery/slow.jpg");
        CountDownLatch waiting = new CountDownLatch(1), gate = new CountDownLatch(1);
        AtomicInteger reads = new AtomicInteger();
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            if (!"Upload data worker".equals(Thread.currentThread().getName())) {
                return open(picture);
            }
            if (reads.incrementAndGet() > 1) {
                return open(picture);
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
        ShadowActivity.IntentForResult galleryRequest = menu(screen, 2);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, galleryRequest.intent.getAction());
        ShadowActivity.IntentForResult pickRequest = answer(chat, galleryRequest.intent, Activity.RESULT_OK,
                new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        PickMediaActivity pick = Robolectric.buildActivity(PickMediaActivity.class, pickRequest.intent).setup().get();
        pick.findViewById(R.id.navigation_bar_right_text).performClick();
        back(chat, pickRequest.intent, pick);
        long galleryId = ChatCache.getInstance().findUnsentMessages().get(0).id;
        assertTrue(waiting.await(10, TimeUnit.SECONDS));

        say(ann, app.getString(R.string.message_type_smile), null, "CELL_TYPE_KEY", "CELL_TYPE_SMILE", "CELL_VALUE_KEY", "302");
        until(() -> AnimCache.getInstance().loadAnimation(302) != null);
        ShadowActivity.IntentForResult camera = menu(screen, 0);
        shoot(camera.intent, 30, 30);
        ShadowActivity.IntentForResult pickRequest2 = answer(chat, camera.intent, Activity.RESULT_OK, new Intent());
        PickMediaActivity pick2 = Robolectric.buildActivity(PickMediaActivity.class, pickRequest2.intent).setup().get();
        pick2.findViewById(R.id.navigation_bar_right_text).performClick();
        back(chat, pickRequest2.intent, pick2);
        long cameraId = -1;
        for (ChatMessage m : ChatCache.getInstance().findUnsentMessages()) {
            cameraId = m.id != galleryId ? m.id : cameraId;
        }
        final long photoId = cameraId;
        gate.countDown();
        until(() -> index("anim_downloaded", -1) >= 0);
        assertTrue(index("file_uploaded", photoId) < index("anim_downloaded", -1));
        assertTrue(index("file_uploaded", galleryId) < index("anim_downloaded", -1));
        assertEquals(2, reads.get());

        sayMedia(ann, "CELL_TYPE_VIDEO", blob(ann, "p.jpg", jpeg(20, 20)), "image/jpeg", fakeBlob(ann), "video/quicktime");
        RecyclerView messages = screen.findViewById(R.id.recycler_view);
        until(() -> newest(messages, R.id.play_button, true) != null);
        newest(messages, R.id.play_button, true).performClick();
        ChatMessage lost = latest(ann);
        until(() -> index("download_finished", lost.id) >= 0);
        assertTrue(!events.get(index("download_finished", lost.id)).getBooleanExtra("status", true));
        idle(0);
        assertEquals(app.getString(R.string.fragment_chat_failed_to_download), ShadowToast.getTextOfLatestToast());
        assertTrue(!ru.lordanix.network.PicassoCustomDownloader.getInstance().isVideoExistsInCache(lost.attachmentUrl));
    }

    /** The device's media store (it scans the file the camera is to fill) and gallery (content://gallery/<name> is <cache dir>/<name>). */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() {
            return true;
        }

        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{new File(getContext().getCacheDir(), uri.getLastPathSegment()).getPath()});
            return cursor;
        }

        @Override public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            if (!"gallery".equals(uri.getAuthority())) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---- the user's side ----

    private void register(String login) throws Exception {
        myId = Stub.qbSignUp(login);
        QBUser user = new QBUser(login, login);
        user.setId(myId);
        user.setPhone("+" + login);
        Prefs prefs = Prefs.with(app, true);
        prefs.save(Prefs.TOKEN, server.addUser("+" + login, "Me", myId));
        prefs.saveUser(user);
        prefs.apply();
    }

    /** A second chat user that is a synced contact of mine. */
    private Peer peer(String login, String name) throws Exception {
        Peer p = new Peer();
        p.phone = "+" + login;
        p.id = Stub.qbSignUp(login);
        p.chat = Stub.qbChatLogin(p.id, login);
        server.addUser(p.phone, name, p.id);
        User u = new User();
        u.quickbloxId = p.id;
        u.phoneNumber = p.phone;
        u.userName = name;
        u.isExist = true;
        u.isInContactList = true;
        List<User> users = new ArrayList<>(UserCache.getInstance().getUserList());
        users.add(u);
        UserCache.getInstance().saveUserList(users);
        return p;
    }

    /** Start → main → chats tab → the chat row of that name → the chat screen. */
    private ActivityController<ChatActivity> openChat(String name) throws Exception {
        Intent next = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        main.findViewById(R.id.tab_bar_container_chat).performClick();
        Stub.waitFor(() -> ChatService.getInstance().isLoggedIn());
        ListView list = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            list = f instanceof ChatListFragment ? (ListView) f.getView().findViewById(R.id.list_view) : list;
        }
        ListView chats = list;
        until(() -> chats.getChildCount() > 0);
        for (int i = 0; i < chats.getChildCount(); i++) {
            if (name.equals(((TextView) chats.getChildAt(i).findViewById(R.id.user_name)).getText().toString())) {
                chats.performItemClick(chats.getChildAt(i), i, chats.getItemIdAtPosition(i));
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ChatActivity.class, intent).setup();
    }

    /** The attach menu's item (0 photo, 1 video, 2 gallery, 3 contact); returns the activity it starts for a result. */
    private ShadowActivity.IntentForResult menu(ChatActivity screen, int item) {
        screen.findViewById(R.id.icon_plus).performClick();
        idle(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle(0);
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /** Answers a request of the chat screen as the device does (the chat pauses, the result crosses the system as a parcel); returns its next request. */
    private ShadowActivity.IntentForResult answer(ActivityController<ChatActivity> chat, Intent request, int code, Intent data) {
        Parcel parcel = Parcel.obtain();
        data.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent result = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        result.setExtrasClassLoader(ChatMessage.class.getClassLoader());
        chat.pause();
        shadowOf(chat.get()).receiveResult(request, code, result);
        chat.resume();
        idle(0);
        return shadowOf(chat.get()).getNextStartedActivityForResult();
    }

    /** Hands a finished screen's result back to the chat screen, then runs the upload service it started. */
    private void back(ActivityController<ChatActivity> chat, Intent request, Activity finished) throws Exception {
        assertTrue(finished.isFinishing());
        answer(chat, request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        pump();
    }

    private void pickContact(ActivityController<ChatActivity> chat, ShadowActivity.IntentForResult request, String name) throws Exception {
        assertEquals(SelectContactActivity.class.getName(), request.intent.getComponent().getClassName());
        SelectContactActivity select = Robolectric.buildActivity(SelectContactActivity.class, request.intent).setup().get();
        ListView contacts = select.findViewById(R.id.list_view);
        until(() -> position(contacts, name) >= 0);
        int i = position(contacts, name);
        contacts.performItemClick(contacts.getChildAt(i), i, contacts.getItemIdAtPosition(i));
        back(chat, request.intent, select);
    }

    private void popup(View row, int button) {
        row.performLongClick();
        idle(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(button).performClick();
        idle(0);
    }

    private void send(ChatActivity screen, String text) {
        ((EditText) screen.findViewById(R.id.chat_message_edit_text)).setText(text);
        screen.findViewById(R.id.button_send_message).performClick();
        idle(0);
    }

    /** The camera: a JPEG of that size at the requested output. */
    private static void shoot(Intent camera, int width, int height) throws Exception {
        write(camera, jpeg(width, height));
    }

    private static String write(Intent camera, byte[] data) throws Exception {
        String path = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        Files.write(new File(path).toPath(), data);
        return path;
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * 7);
        }
        return b;
    }

    private static InputStream open(File file) {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts every UploadService start the app asked for (one service, as on the device). */
    private void pump() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (UploadService.class.getName().equals(intent.getComponent().getClassName())) {
                if (uploads == null) {
                    uploads = Robolectric.buildService(UploadService.class, intent).create();
                }
                uploads.withIntent(intent).startCommand(0, 0);
            }
        }
    }

    /** Runs the main looper and the upload service until the condition holds. */
    private void until(Callable<Boolean> condition) throws Exception {
        Stub.waitFor(() -> {
            pump();
            return condition.call();
        });
    }

    /** Position of the first UploadService broadcast of that action for that local message id (-1: any), or -1. */
    private int index(String action, long id) {
        for (int i = 0; i < events.size(); i++) {
            Intent e = events.get(i);
            ChatMessage m = e.getParcelableExtra("message");
            long eventId = m != null ? m.id : e.getLongExtra("message_id", -2);
            if (action.equals(e.getAction()) && (id == -1 || eventId == id)) {
                return i;
            }
        }
        return -1;
    }

    private boolean has(String action, long id, int progress) {
        for (Intent e : events) {
            if (action.equals(e.getAction()) && (progress == -1 ? ((ChatMessage) e.getParcelableExtra("message")).id == id
                    : e.getLongExtra("message_id", -1) == id && e.getIntExtra("progress", -1) == progress)) {
                return true;
            }
        }
        return false;
    }

    // ---- the other users, over HTTP ----

    private void say(Peer p, String body, JsonArray attachments, String... properties) throws Exception {
        JsonObject m = new JsonObject();
        m.addProperty("recipient_id", myId);
        m.addProperty("body", body);
        m.addProperty("markable", true);
        JsonObject props = new JsonObject();
        props.addProperty("CELL_TYPE_KEY", "CELL_TYPE_TEXT");
        for (int i = 0; i < properties.length; i += 2) {
            props.addProperty(properties[i], properties[i + 1]);
        }
        m.add("properties", props);
        if (attachments != null) {
            m.add("attachments", attachments);
        }
        Stub.http("POST", "/qb/chat/message", m, "QB-Token: " + p.chat);
    }

    /** A video (two files) or voice (one file) message, as the other app sends it. */
    private void sayMedia(Peer p, String type, JsonObject file1, String type1, JsonObject file2, String type2) throws Exception {
        JsonArray attachments = new JsonArray();
        int size = 0;
        for (Object[] f : new Object[][]{{file1, type1}, {file2, type2}}) {
            if (f[0] != null) {
                JsonObject a = new JsonObject();
                a.addProperty("type", (String) f[1]);
                a.addProperty("id", ((JsonObject) f[0]).get("id").getAsString());
                a.addProperty("url", ((JsonObject) f[0]).get("public_url").getAsString());
                attachments.add(a);
                size = ((JsonObject) f[0]).get("size").getAsInt();
            }
        }
        String body = app.getString(type.equals("CELL_TYPE_VIDEO") ? R.string.message_type_video : R.string.message_type_audio);
        say(p, body, attachments, "CELL_TYPE_KEY", type, "CELL_VALUE_KEY", String.valueOf(size));
    }

    /** A file in the store as another user uploads it: {id, uid, size, public_url}. */
    private JsonObject blob(Peer p, String name, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.url() + "/qb/blobs?name=" + name + "&public=true").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("QB-Token", p.chat);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(data);
        }
        assertEquals(201, c.getResponseCode());
        return JsonParser.parseString(new String(read(c.getInputStream()), "UTF-8")).getAsJsonObject();
    }

    /** A file that is named in a message but missing from the store. */
    private JsonObject fakeBlob(Peer p) throws Exception {
        JsonObject f = blob(p, "gone.mp4", bytes(100)).deepCopy();
        f.addProperty("id", 9999);
        return f;
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        return read(c.getInputStream());
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static JsonObject attachment(JsonObject message, String type) {
        for (JsonElement a : message.getAsJsonArray("attachments")) {
            if (type.equals(a.getAsJsonObject().get("type").getAsString())) {
                return a.getAsJsonObject();
            }
        }
        throw new AssertionError("no " + type + " in " + message);
    }

    /** The newest cached message from p. */
    private static ChatMessage latest(Peer p) {
        for (Chat c : ChatCache.getInstance().getChatList()) {
            for (ChatMessage m : c.qbloxUserId == p.id ? ChatCache.getInstance().loadChatMessages(c.id, 30, 0, 0) : new ArrayList<ChatMessage>()) {
                if (m.senderId == p.id) {
                    return m;
                }
            }
        }
        return null;
    }

    /** Polls p's events until a message with that body arrives, then returns it. */
    private JsonObject message(Peer p, String body) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            pump();
            idle(0);
            for (JsonElement e : Stub.http("GET", "/qb/chat/events?wait=200", null, "QB-Token: " + p.chat).getAsJsonArray()) {
                JsonObject m = e.getAsJsonObject().getAsJsonObject("message");
                if (m != null && body.equals(m.get("body").getAsString())) {
                    return m;
                }
            }
        }
        throw new AssertionError("no message " + body);
    }

    // ---- views ----

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The device's soft keyboard opening: the window's visible frame ends above it. */
    private static void keyboard(View view, int height) {
        Keyboard.height = height;
        view.getRootView().requestLayout();
        idle(100);
    }

    /** The device's soft keyboard: while it is up, the window's visible frame ends above it. */
    @Implements(Display.class)
    public static class Keyboard extends ShadowDisplay {
        static int height;
        @RealObject Display display;

        @Implementation
        protected void getRectSize(Rect outRect) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            outRect.set(0, 0, metrics.widthPixels, metrics.heightPixels - height);
        }
    }

    private static void touch(View view, int action) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
        idle(0);
    }

    /** The message row showing this text (null if none). */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.chat_text);
            if (t != null && text.equals(t.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The newest shown row holding a view of that id, of another user or mine (null if none). */
    private static View newest(RecyclerView list, int id, boolean received) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View v = list.getLayoutManager().findViewByPosition(i);
            if (v != null && v.findViewById(id) != null && received(v) == received) {
                return v;
            }
        }
        return null;
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.user_name);
            if (t != null && name.equals(t.getText().toString())) {
                return i;
            }
        }
        return -1;
    }

    private boolean mark(View row, int mark) {
        return row != null && ((TextView) row.findViewById(R.id.chat_date)).getText().toString().endsWith(app.getString(mark));
    }

    /** A row of another user (drawn at the left). */
    private static boolean received(View row) {
        return (((LinearLayout) row).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
    }
}
