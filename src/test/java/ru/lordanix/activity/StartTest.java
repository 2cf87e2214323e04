/*
 * Drives a fresh install through StartActivity against a stub server that is started before each
 * test and stopped after it. The test checks that the start screen finishes and hands its intent
 * to HelloActivity, then builds that screen and idles the main looper. collectTexts then gathers
 * the visible text, which must include the agree link string. Finally the decor view is drawn into
 * a bitmap and saved as a PNG.
 */
package ru.lordanix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ru.lordanix.R;
import ru.lordanix.Stub;
import ru.lordanix.activity.registration.HelloActivity;

/** The start (job 1) of a fresh install; it also prints the first screen's texts and writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Before public void startServer() throws Exception {
        System.out.println("stub server at " + Stub.start().url());
    }

    @After public void stopChat() throws Exception { Stub.stop(); }

    @Test public void freshInstallLandsOnWelcome() throws Exception {
        // Runs AsyncTask work inline on the calling thread, so whatever StartActivity queues
        // during setup has finished before isFinishing and the next started activity are checked.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(start.isFinishing());
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(HelloActivity.class.getName(), next.getComponent().getClassName());
        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class, next).setup().get();
        // Runs messages still posted to the main looper, so the texts read below are the ones the
        // screen settles on.
        shadowOf(Looper.getMainLooper()).idle();
        View root = hello.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        System.out.println("first screen (" + hello.getClass().getSimpleName() + ") shows:" + texts);
        assertTrue(texts.toString().contains(hello.getString(R.string.activity_hello_agree_text2)));
        // The bitmap takes the decor view's laid-out size; createBitmap throws
        // IllegalArgumentException if either side is zero.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        // The path is relative to the working directory; FileOutputStream throws
        // FileNotFoundException if target/ does not exist.
        try (FileOutputStream o = new FileOutputStream("target/start.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("screenshot " + root.getWidth() + "x" + root.getHeight() + ": target/start.png");
    }

    /**
     * Walks the tree depth first and skips any subtree that is not shown. Each non-empty TextView,
     * buttons included since they are TextViews, adds its text on its own indented line.
     */
    private static void collectTexts(View v, StringBuilder out) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append("\n  ").append(((TextView) v).getText());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTexts(((ViewGroup) v).getChildAt(i), out);
    }
}
