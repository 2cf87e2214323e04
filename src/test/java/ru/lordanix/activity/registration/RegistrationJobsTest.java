/*
 * Runs the registration flow through Robolectric against a stub server started and stopped around
 * each test: StartActivity, then HelloActivity, then RegistrationActivity. In that activity the
 * fragment container moves from EnterPhoneFragment to ConfirmCodeFragment to ProfileFragment, and
 * the flow ends at CongratulationsActivity or MainActivity. Input goes through the on-screen
 * keypad (type), the header button and dialogs. StubServer is then read back (lastCode, user,
 * file) to check what the app sent. Asynchronous steps are awaited with Stub.waitFor on a
 * condition. current() reports the fragment shown, and confirm() holds the phone and code steps
 * that several tests share.
 */
package ru.lordanix.activity.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quickblox.users.model.QBUser;
import com.soundcloud.android.crop.CropImageActivity;

import eu.inloop.qualelor.GcmHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.lordanix.R;
import ru.lordanix.Stub;
import ru.lordanix.activity.StartActivity;
import ru.lordanix.activity.main.MainActivity;
import ru.lordanix.fragment.registration.ConfirmCodeFragment;
import ru.lordanix.fragment.registration.EnterPhoneFragment;
import ru.lordanix.fragment.registration.ProfileFragment;
import ru.lordanix.rest.RestClient;
import ru.lordanix.utils.Prefs;
import ru.lordanix.view.AnimImageView;
import stubserver.StubServer;

/** Jobs 1-6: start of a fresh install, welcome, enter phone, confirm code, profile, congratulations. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationJobsTest {
    /**
     * Indexed by digit value, so type maps the character '7' to KEYS[7], which is
     * R.id.registration_7. Any non-digit character gives an index outside 0..9.
     */
    private static final int[] KEYS = {R.id.registration_0, R.id.registration_1, R.id.registration_2, R.id.registration_3,
            R.id.registration_4, R.id.registration_5, R.id.registration_6, R.id.registration_7, R.id.registration_8, R.id.registration_9};
    private StubServer server;

    @Before public void setUp() throws Exception {
        server = Stub.start();
    }

    @After public void tearDown() throws Exception {
        Stub.stop();
    }

    /** Jobs 1 and 2: a fresh install lands on the welcome screen; its sprite plays, the blue half opens the terms, continue goes on. */
    @Test public void welcome() throws Exception {
        // next waits until StartActivity has started HelloActivity and is finishing; the returned
        // intent then builds HelloActivity.
        Intent start = next(Robolectric.buildActivity(StartActivity.class).setup().get(), HelloActivity.class);
        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class, start).setup().get();
        // A one-element array lets the listener lambda set the flag. waitFor then blocks until the
        // sprite reports its end.
        boolean[] ended = {false};
        ((AnimImageView) hello.findViewById(R.id.animated_image)).setAnimationListener(() -> ended[0] = true);
        Stub.waitFor(() -> ended[0]);

        TextView agree = hello.findViewById(R.id.agree_label);
        Spanned text = (Spanned) agree.getText();
        // Takes the first clickable span and checks that it covers exactly the agree_text2 string.
        // If the text has no span, this throws ArrayIndexOutOfBoundsException.
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        int from = text.getSpanStart(link);
        assertEquals(hello.getString(R.string.activity_hello_agree_text2), text.subSequence(from, text.getSpanEnd(link)).toString());
        Layout layout = agree.getLayout();
        // Offset from + 1 puts the touch one character inside the link, not on its boundary with
        // the text before it.
        int line = layout.getLineForOffset(from + 1);
        // Layout coordinates become view coordinates by adding the total padding. y is the middle
        // of the line: with line top 0, bottom 40 and top padding 8, y = 8 + 20 = 28.
        float x = agree.getTotalPaddingLeft() + layout.getPrimaryHorizontal(from + 1);
        float y = agree.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        // A DOWN and then an UP at the same point make up the tap on the link.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            agree.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
        }
        assertEquals(TermsOfUseActivity.class.getName(), shadowOf(hello).getNextStartedActivity().getComponent().getClassName());
        // The terms screen opens on top of HelloActivity, which stays; continue, by contrast,
        // finishes it.
        assertFalse(hello.isFinishing());

        hello.findViewById(R.id.button_continue).performClick();
        assertEquals(RegistrationActivity.class.getName(), shadowOf(hello).getNextStartedActivity().getComponent().getClassName());
        assertTrue(hello.isFinishing());
    }

    /** Jobs 3 and 4: the country list, keypad and formatting, the code request; a wrong code is refused; the step outlives a
     *  recreation (rotation, or a return after the process was dropped while the user read the SMS); "send again"; a
     *  recreation while the code is requested or checked. */
    @Test public void enterPhoneWrongCodeSendAgain() throws Exception {
        // The controller is kept so that recreate() can rebuild the same activity, as after a
        // rotation or a restored process.
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        RegistrationActivity first = controller.get();
        first.findViewById(R.id.country_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reads the asset the app lists; the \A delimiter makes the scanner return the whole file
        // as one token. The dialog's item count must equal the array length.
        InputStream in = first.getAssets().open("CountryCodes.json");
        JSONArray countries = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("country_codes");
        assertEquals(countries.length(), dialog.getListView().getAdapter().getCount());
        int russia = 0;
        while (!countries.getJSONObject(russia).getString("code").equals("RU")) russia++;
        shadowOf(dialog).clickOnItem(russia);
        assertEquals("+7", ((TextView) first.findViewById(R.id.country_phone_prefix)).getText().toString());

        TextView ready = first.getHeaderButton();
        // Nine digits keep the header button disabled. Typing "90" and deleting one leaves ten
        // digits, 9123456789, which are shown as "912 345-67-89" and enable the button.
        type(first, "912345678");
        assertFalse(ready.isEnabled());
        type(first, "90");
        first.findViewById(R.id.registration_del).performClick();
        assertEquals("912 345-67-89", ((TextView) first.findViewById(R.id.phone_number)).getText().toString());
        assertTrue(ready.isEnabled());
        ready.performClick();
        Stub.waitFor(() -> current(first) instanceof ConfirmCodeFragment);
        // The code the server issued for the full number, with the +7 prefix.
        int code = server.lastCode("+79123456789");

        RegistrationActivity reg = controller.recreate().get();
        assertTrue(current(reg) instanceof ConfirmCodeFragment);
        assertEquals(reg.getString(R.string.fragment_confirm_code_next), reg.getHeaderButton().getText().toString());
        // Picks a wrong code that differs from the real one: 4321 when the real code is 1234,
        // otherwise 1234.
        type(reg, String.valueOf(code == 1234 ? 4321 : 1234));
        reg.getHeaderButton().performClick();
        assertEquals(reg.getString(R.string.fragment_confirm_code_wrong_code), ShadowToast.getTextOfLatestToast());
        assertTrue(current(reg) instanceof ConfirmCodeFragment);
        // the right code, and a recreation while it is checked: the answer, come to the screen that is gone, is dropped
        for (int i = 0; i < 4; i++) reg.findViewById(R.id.registration_del).performClick();
        type(reg, String.valueOf(code));
        reg.getHeaderButton().performClick();
        // The latest dialog is the one shown while the code is checked. It is captured before
        // recreation so the test can wait for it to close.
        Dialog checking = ShadowDialog.getLatestDialog();
        RegistrationActivity checked = controller.recreate().get();
        // Once the old dialog closes, the recreated activity must still show ConfirmCodeFragment:
        // the success answer did not move it on.
        Stub.waitFor(() -> !checking.isShowing());
        assertTrue(current(checked) instanceof ConfirmCodeFragment);

        // "Send again" returns to phone entry.
        checked.findViewById(R.id.send_again).performClick();
        Stub.waitFor(() -> current(checked) instanceof EnterPhoneFragment);

        // recreated while the code request is on its way: the answer, come to the screen that is gone, is dropped
        type(checked, "9123456789");
        checked.getHeaderButton().performClick();
        // Same pattern as the check above: the progress dialog of the code request is held, the
        // activity is recreated, and phone entry must remain.
        Dialog progress = ShadowDialog.getLatestDialog();
        RegistrationActivity again = controller.recreate().get();
        Stub.waitFor(() -> !progress.isShowing());
        assertTrue(current(again) instanceof EnterPhoneFragment);
    }

    /** Jobs 4 (right code, new number), 5 (name, camera photo, sign up, upload, update) and 6 (congratulations → main). */
    @Test public void newUserRegisters() throws Exception {
        // A new number, so a correct code leads to the profile step.
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        confirm(reg, "9123450001");
        Stub.waitFor(() -> current(reg) instanceof ProfileFragment);
        // The header button stays disabled until a name is typed.
        assertFalse(reg.getHeaderButton().isEnabled());
        // The session token is stored once the code is accepted.
        assertNotNull(Prefs.with(reg).getString(Prefs.TOKEN));

        // the device: a camera app and the media store it scans with; the camera answers a 60x40 picture, the gallery a 30x50 one
        ComponentName camera = new ComponentName("test.camera", "test.camera.Capture");
        // Registers a fake camera activity whose filter has IMAGE_CAPTURE and DEFAULT, so the
        // app's capture intent resolves. Implicit activity intents match only filters that carry
        // the DEFAULT category.
        shadowOf(reg.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(reg.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        // Stub.MediaProvider answers for the MediaStore authority.
        Robolectric.setupContentProvider(Stub.MediaProvider.class, MediaStore.AUTHORITY);
        // Item 0 is the camera. The test writes a 60x40 picture to the path in EXTRA_OUTPUT, as a
        // camera would.
        Intent capture = choose(reg, 0);
        picture(60, 40, ((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // The expected crop side is the shorter edge: 40 for 60x40. For the gallery's 30x50
        // picture it is 30.
        cropAndShow(reg, capture, null, 40);
        // Item 1 is the gallery. Its result carries the picked file's Uri as data.
        Intent gallery = choose(reg, 1);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = new File(reg.getCacheDir(), "picked.jpg");
        picture(30, 50, picked.getPath());
        cropAndShow(reg, gallery, Uri.fromFile(picked), 30);

        ((EditText) reg.findViewById(R.id.user_name)).setText("Anna");
        // A name alone is enough to enable the header button.
        assertTrue(reg.getHeaderButton().isEnabled());
        reg.getHeaderButton().performClick();
        // The click signs up and uploads; next waits until CongratulationsActivity has been
        // started and RegistrationActivity is finishing.
        Activity congratulations = Robolectric.buildActivity(CongratulationsActivity.class, next(reg, CongratulationsActivity.class)).setup().get();
        JsonObject user = server.user("+79123450001");
        assertEquals("Anna", user.get("username").getAsString());
        QBUser me = Prefs.with(reg).getUser();
        // The chat id stored on the server must match the user saved in Prefs.
        assertEquals(me.getId().intValue(), user.get("quickblox_id").getAsInt());
        byte[] avatar = server.file(user.get("avatar_id").getAsString());
        // Width 30 shows that the avatar uploaded is the last crop, from the gallery, not the
        // camera's 40.
        assertEquals(30, BitmapFactory.decodeByteArray(avatar, 0, avatar.length).getWidth());

        // job 6: the end of the sprite opens the main screen; so does a tap
        next(congratulations, MainActivity.class);
        // The first CongratulationsActivity has already finished after its sprite, so a fresh one
        // checks the tap path on its own.
        Activity tapped = Robolectric.buildActivity(CongratulationsActivity.class).setup().get();
        tapped.findViewById(R.id.root_container).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 4: the right code for a number whose user is known signs in to the chat and opens the main screen. */
    @Test public void knownUserSignsIn() throws Exception {
        // The number is signed up on the chat side and known to the server, so a correct code
        // skips the profile step.
        int qbId = Stub.qbSignUp("79123450002");
        server.addUser("+79123450002", "Boris", qbId);
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        confirm(reg, "9123450002");
        next(reg, MainActivity.class);
        assertEquals(qbId, Prefs.with(reg).getUser().getId().intValue());
    }

    /**
     * Taps the avatar, idles so the chooser dialog shows, picks an item, and returns the intent
     * started for a result.
     */
    private static Intent choose(RegistrationActivity reg, int item) {
        reg.findViewById(R.id.user_image).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return shadowOf(reg).getNextStartedActivityForResult().intent;
    }

    /**
     * Writes a solid red JPEG of the given size at quality 90, standing in for the camera's or
     * gallery's file.
     */
    private static void picture(int width, int height, String path) throws Exception {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(path)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Answers the camera or gallery, runs the square crop it asks for, and checks the crop shown as a circle. */
    private static void cropAndShow(RegistrationActivity reg, Intent request, Uri picked, int side) throws Exception {
        // The drawable from before the result is compared by identity to spot the new avatar.
        ImageView avatar = reg.findViewById(R.id.user_image);
        Drawable before = avatar.getDrawable();
        // The camera result has no data, because the picture is already at EXTRA_OUTPUT. The
        // gallery result carries the picked Uri.
        shadowOf(reg).receiveResult(request, Activity.RESULT_OK, picked == null ? null : new Intent().setData(picked));
        Intent cropIntent = shadowOf(reg).getNextStartedActivityForResult().intent;
        // Runs the crop screen the app asked for and feeds its result code and intent back to
        // RegistrationActivity.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        shadowOf(reg).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        Stub.waitFor(() -> avatar.getDrawable() != before);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the crop file's size, not its pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(((Uri) cropIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), bounds);
        assertEquals(side, bounds.outWidth);
        assertEquals(side, bounds.outHeight);
        Bitmap circle = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        // A transparent corner and an opaque centre show the round mask. For side 40 these are
        // pixels (0,0) and (20,20).
        assertEquals(0, Color.alpha(circle.getPixel(0, 0)));
        assertEquals(255, Color.alpha(circle.getPixel(side / 2, side / 2)));
    }


    /** Job 5, other branches: a number whose chat user exists already (sign up refused) signs in; on a device that an earlier
     *  account registered for pushes, the profile step hands the registration id to the new session. */
    @Test public void profileSignsInAndUploadsPushToken() throws Exception {
        // The chat user exists before the app tries to sign up, so its sign-up is refused and the
        // profile step signs in instead.
        int qbId = Stub.qbSignUp("79123450003");
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        // An earlier account's token is set and GcmHelper.init registers the device under it. The
        // wait holds until the registration id matches the device token for that token.
        String earlier = server.addUser("+79123450009", "Earlier", 0);
        RestClient.setToken(earlier);
        GcmHelper.init(reg);
        Stub.waitFor(() -> GcmHelper.getRegistrationId(reg).equals(Stub.deviceToken(earlier)));

        confirm(reg, "9123450003");
        Stub.waitFor(() -> current(reg) instanceof ProfileFragment);
        ((EditText) reg.findViewById(R.id.user_name)).setText("Vera");
        reg.getHeaderButton().performClick();
        next(reg, CongratulationsActivity.class);
        assertEquals(qbId, server.user("+79123450003").get("quickblox_id").getAsInt());
        // After the profile step, the same registration id must now belong to the new session's
        // token.
        assertEquals(GcmHelper.getRegistrationId(reg), Stub.deviceToken(Prefs.with(reg).getString(Prefs.TOKEN)));
    }

    /** Picks Russia, types the number, requests the code and types the right one. */
    private void confirm(RegistrationActivity reg, String number) throws Exception {
        // Opens the country dialog and clicks every item equal to "Russia", then types the number.
        reg.findViewById(R.id.country_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            if ("Russia".equals(dialog.getListView().getAdapter().getItem(i))) shadowOf(dialog).clickOnItem(i);
        }
        type(reg, number);
        reg.getHeaderButton().performClick();
        // The code comes from the server only after the request has moved the screen to
        // ConfirmCodeFragment.
        Stub.waitFor(() -> current(reg) instanceof ConfirmCodeFragment);
        type(reg, String.valueOf(server.lastCode("+7" + number)));
        reg.getHeaderButton().performClick();
    }

    /**
     * Presses one keypad key per character through KEYS.
     */
    private static void type(Activity activity, String digits) {
        for (char c : digits.toCharArray()) activity.findViewById(KEYS[c - '0']).performClick();
    }

    /**
     * The fragment currently in the registration container.
     */
    private static Fragment current(RegistrationActivity reg) {
        return reg.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Waits until the activity has started the given one and finished; returns the intent. */
    private static Intent next(Activity from, Class<? extends Activity> to) throws Exception {
        // peekNextStartedActivity leaves the intent queued, so polling reads it repeatedly and
        // later getNextStartedActivity calls still see it. The wait also requires the source
        // activity to be finishing.
        Intent[] started = {null};
        Stub.waitFor(() -> (started[0] = shadowOf(from).peekNextStartedActivity()) != null && from.isFinishing());
        assertEquals(to.getName(), started[0].getComponent().getClassName());
        return started[0];
    }
}
