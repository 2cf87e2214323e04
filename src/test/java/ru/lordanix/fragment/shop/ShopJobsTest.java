/*
 * Robolectric tests for the animation-pack shop and the preinstalled packs, each run on a fresh
 * stub backend with a newly registered user. setUp starts the stub, registers a phone number, lets
 * StartActivity choose the next screen and opens MainActivity with that intent. MainActivity's
 * window later hosts the keyboard overlay that the tests inspect. preinstalledPacks reads the pack
 * cache and loads one sprite asynchronously. shop walks the shop tabs, downloads a free pack by
 * driving UploadService by hand, then checks the cache, the overlay strip and the settings screen.
 * overlayPacks and status rebuild their views on every call, so their results follow the current
 * data.
 */
package ru.lordanix.fragment.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ru.lordanix.R;
import ru.lordanix.Stub;
import ru.lordanix.activity.StartActivity;
import ru.lordanix.activity.main.MainActivity;
import ru.lordanix.activity.shop.AnimPackDownloadActivity;
import ru.lordanix.activity.shop.ShopActivity;
import ru.lordanix.activity.shop.ShopSettingsActivity;
import ru.lordanix.anim.AnimationSprite;
import ru.lordanix.anim.LoadAnimationSpriteTask;
import ru.lordanix.anims.AnimCache;
import ru.lordanix.anims.model.Animation;
import ru.lordanix.anims.model.AnimationPack;
import ru.lordanix.service.UploadService;
import ru.lordanix.view.KeyboardPopupOverlay;

/** Jobs 33 and 34: the shop, a pack downloaded into the keyboard overlay; the preinstalled packs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopJobsTest {
    /**
     * Static, so the count carries over from test to test within one run and each test registers a
     * different number.
     */
    private static int users;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @Before public void setUp() throws Exception {
        Stub.start();
        // The counter goes up before formatting, and %04d pads it to four digits: the first test
        // registers the suffix 0001, the second 0002.
        Stub.register("7923120" + String.format("%04d", ++users));
        // The activity that StartActivity launches after registration is captured, and its intent
        // is reused so MainActivity opens the way the start flow opens it.
        Intent next = shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity();
        main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Job 34: the first start imports the preinstalled packs; their animations play from the app's own archives. */
    @Test public void preinstalledPacks() throws Exception {
        List<AnimationPack> packs = AnimCache.getInstance().loadPacks(true);
        assertEquals(2, packs.size());
        List<Animation> animations = AnimCache.getInstance().loadAnimations(packs.get(0).id);
        assertEquals(2, animations.size());
        // Before any download the strip holds 2 items. The shop test expects 3 after downloading
        // one pack.
        assertEquals(2, overlayPacks().getAdapter().getItemCount());
        // Final so that the anonymous task can add to it. It stays empty until the success
        // callback runs.
        final List<AnimationSprite> loaded = new ArrayList<>();
        new LoadAnimationSpriteTask(animations.get(0)) {
            @Override
            protected void onAnimationLoaded(Animation animation, AnimationSprite sprite, Map<String, Bitmap> bitmapMap) {
                loaded.add(sprite);
            }

            @Override
            protected void onAnimationLoadFailed(Animation animation) {
            }
        }.execute();
        // execute returns before the sprite is ready, so the test polls until the callback has
        // stored it.
        Stub.waitFor(() -> !loaded.isEmpty());
        assertFalse(loaded.get(0).frames.isEmpty());
    }

    /** Job 33: tabs and paging, a free pack downloaded through UploadService into the overlay, shop settings. */
    @Test public void shop() throws Exception {
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        ListView list = shop.findViewById(R.id.list_view);
        // the first page, then the loading row asks for the next one, which is empty and ends the list
        Stub.waitFor(() -> list.getAdapter().getCount() == 5 && list.getAdapter().getItem(4) != null);
        // Row 0 of the first tab must already show the already-downloaded text before any download
        // in this test.
        assertEquals(app.getString(R.string.fragment_shop_already_downloaded), status(list, 0));
        shop.findViewById(R.id.free_container).performClick();
        // The free tab is expected to fill 4 rows, the last one non-null.
        Stub.waitFor(() -> list.getAdapter().getCount() == 4 && list.getAdapter().getItem(3) != null);
        shop.findViewById(R.id.top_container).performClick();
        Stub.waitFor(() -> list.getAdapter().getCount() == 5);
        shop.findViewById(R.id.new_container).performClick();

        // Row 2 of the list is expected to be a free pack; its id is checked after the download.
        int row = 2;
        AnimationPack pack = (AnimationPack) list.getAdapter().getItem(row);
        assertEquals(app.getString(R.string.fragment_shop_free), status(list, row));
        // The row index doubles as the item id passed to the click.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent intent = shadowOf(shop).getNextStartedActivity();
        assertEquals(AnimPackDownloadActivity.class.getName(), intent.getComponent().getClassName());
        AnimPackDownloadActivity download = Robolectric.buildActivity(AnimPackDownloadActivity.class, intent).setup().get();
        download.findViewById(R.id.download_button).performClick();
        Intent service;
        // Any other services the download screen starts are skipped; only the intent carrying the
        // pack is run.
        do {
            service = shadowOf(download).getNextStartedService();
        } while (!service.hasExtra(UploadService.PARAM_ANIMATION_PACK));
        // Robolectric does not run started services by itself, so the test creates the service and
        // delivers the command, with flags 0 and start id 1.
        Robolectric.buildService(UploadService.class, service).create().startCommand(0, 1);
        Stub.waitFor(() -> app.getString(R.string.fragment_anim_pack_download_downloaded).equals(
                ((TextView) download.findViewById(R.id.pack_status)).getText().toString()));
        assertEquals(View.GONE, download.findViewById(R.id.download_button).getVisibility());
        // The pack and every one of its animations must now be stored locally.
        assertTrue(AnimCache.getInstance().loadPack(pack.id).isDownloaded);
        for (Animation a : AnimCache.getInstance().loadAnimations(pack.id)) {
            assertTrue(AnimCache.getInstance().isAnimationSpriteExists(a));
        }
        assertEquals(3, overlayPacks().getAdapter().getItemCount());

        shop.findViewById(R.id.navigation_bar_right_icon).performClick();
        Intent settings = shadowOf(shop).getNextStartedActivity();
        assertEquals(ShopSettingsActivity.class.getName(), settings.getComponent().getClassName());
        TextView caption = Robolectric.buildActivity(ShopSettingsActivity.class, settings).setup().get().findViewById(R.id.navigation_bar_caption);
        assertEquals(app.getString(R.string.fragment_shop_settings_nav_bar), caption.getText().toString());
    }

    /** The pack strip of the chat's keyboard overlay, as the chat screen builds it. */
    private RecyclerView overlayPacks() {
        // A new overlay is built on every call, so the strip reflects the packs cached at that
        // moment.
        KeyboardPopupOverlay overlay = new KeyboardPopupOverlay(main.getWindow().getDecorView(), main);
        RecyclerView packs = overlay.getContentView().findViewById(R.id.recycler_view_packs);
        assertNotNull(packs.getAdapter());
        return packs;
    }

    private static String status(ListView list, int row) {
        // A fresh row view is built with no view to reuse, and its pack_status text is read.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.pack_status)).getText().toString();
    }
}
