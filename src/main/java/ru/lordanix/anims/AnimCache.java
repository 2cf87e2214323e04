/*
 * Keeps animation packs and their animations in two database tables, and keeps animation archives
 * and prebuilt sprites as files in a cache folder. The single instance opens both DAOs when the
 * class loads and picks external app storage if it is mounted, otherwise internal storage. init
 * should run before packs are read: on first run it imports the packs bundled in assets and sets a
 * preference flag, and on every run it makes sure the placeholder pack with id -1 exists. Archive
 * lookups try bundled assets first, then the cache folder, and every cache path goes through
 * cacheFile.
 */
package ru.lordanix.anims;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import ru.lordanix.App;
import ru.lordanix.anim.AnimationSprite;
import ru.lordanix.anims.model.Animation;
import ru.lordanix.anims.model.AnimationPack;
import ru.lordanix.cache.dao.Dao;
import ru.lordanix.cache.dao.DaoManager;
import ru.lordanix.cache.db.DB;
import ru.lordanix.utils.Prefs;
import ru.lordanix.utils.Utils;
import ru.lordanix.utils.parcelable.ParcelableUtils;

public class AnimCache {
    private static final String TAG = AnimCache.class.getSimpleName();
    /**
     * Built eagerly when the class is first touched, so the database and the App context must
     * already be available at that moment.
     */
    private static AnimCache instance = new AnimCache();

    public static AnimCache getInstance() {
        return instance;
    }

    private Dao<AnimationPack> packsDao;
    private Dao<Animation> animationsDao;
    /**
     * Absolute path of the animcache folder, chosen once in the constructor and never changed
     * afterwards.
     */
    private String cacheDir;

    private AnimCache() {
        SQLiteDatabase database = DB.getInstance().getDatabase();
        packsDao = DaoManager.createDao(AnimationPack.class, database);
        animationsDao = DaoManager.createDao(Animation.class, database);
        final Context context = App.getContext();
        final String state = Environment.getExternalStorageState();
        // getExternalFilesDir can return null even when media is mounted, so cacheDir may still be
        // null here and falls through to internal storage.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            final File externalDir = context.getExternalFilesDir(null);
            if (externalDir != null) {
                cacheDir = externalDir.getAbsolutePath() + "/animcache";
            }
        }
        if (cacheDir == null) {
            cacheDir = context.getFilesDir().getAbsolutePath() + "/animcache";
        }
        File cacheFolder = new File(cacheDir);
        if (!cacheFolder.exists()) {
            // mkdir creates only the last folder level and its result is not checked, so a failure
            // shows up later when files in the folder are opened.
            cacheFolder.mkdir();
        }
        Log.d(TAG, "Cache dir: " + cacheDir);
    }

    /**
     * The flag makes the asset import run once per install; createFakeRootAnimPack runs on each
     * call but saves only when the placeholder is absent.
     */
    public void init(Context context) {
        if (!Prefs.with(context).getBoolean(Prefs.ANIMS_LOADED_DEFAULT, false)) {
            loadDefaultAnimations(context);
            final Prefs prefs = Prefs.with(context, true);
            prefs.save(Prefs.ANIMS_LOADED_DEFAULT, true);
            prefs.apply();
        }
        createFakeRootAnimPack();
    }

    /**
     * Saves a bare pack with id -1 only when the query returns an empty list; a null result saves
     * nothing. loadPacks excludes this id, so the placeholder never appears in pack listings.
     */
    private void createFakeRootAnimPack() {
        final List<AnimationPack> items = packsDao.loadWhere("id=-1", null, null, null, null);
        if (items != null && items.isEmpty()) {
            AnimationPack pack = new AnimationPack();
            pack.id = -1;
            packsDao.save(pack);
        }
    }

    /**
     * Parses the bundled JSON list of packs and saves each pack, then its nested animations as
     * separate rows in the animation table.
     */
    private void loadDefaultAnimations(Context context) {
        String preinstalledPacksContent = null;
        InputStream is;
        try {
            is = context.getResources().getAssets().open("animations/PreinstalledPacks.json");
            preinstalledPacksContent = Utils.streamToString(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If the asset could not be read, the content stays null and nothing is imported.
        if (!TextUtils.isEmpty(preinstalledPacksContent)) {
            final Gson gson = new Gson();
            final Type listType = new TypeToken<List<AnimationPack>>(){}.getType();
            final List<AnimationPack> preinstalledPacks = gson.fromJson(preinstalledPacksContent, listType);
            for (int i = 0; i < preinstalledPacks.size(); ++i) {
                final AnimationPack pack = preinstalledPacks.get(i);
                // isDownloaded is transient, so Gson leaves it false; setting it here makes the
                // bundled packs appear in loadPacks(true).
                pack.isDownloaded = true;
                packsDao.save(pack);
                for (int j = 0; j < pack.animationList.size(); ++j) {
                    final Animation a = pack.animationList.get(j);
                    // Animations arrive nested in the pack, so each one is given the pack id as
                    // parentId, the column that loadAnimations and removeAnimationsForPack select
                    // on.
                    a.parentId = pack.id;
                }
                animationsDao.save(pack.animationList);
            }
        }
    }

    /**
     * Both variants hide the id -1 placeholder; downloaded=true additionally keeps only rows whose
     * is_downloaded is non-zero.
     */
    public List<AnimationPack> loadPacks(boolean downloaded) {
        if (downloaded) {
            return packsDao.loadWhere("id!= -1 and is_downloaded != 0", null, null, null, null);
        } else {
            return packsDao.loadWhere("id!= -1", null, null, null, null);
        }
    }

    @Nullable
    public AnimationPack loadPack(int id) {
        // Returns the first matching row or null; unlike loadPacks, this can return the id -1
        // placeholder.
        final List<AnimationPack> items = packsDao.loadWhere("id=" + String.valueOf(id), null, null, null, null);
        if (items != null && !items.isEmpty()) {
            return items.get(0);
        }
        return null;
    }

    public void updatePack(AnimationPack pack) {
        // Targets the row by pack.id, so the id must match the stored row for the change to land.
        packsDao.update("id=" + String.valueOf(pack.id), null, pack);
    }

    public void savePack(AnimationPack pack) {
        packsDao.save(pack);
    }

    public List<Animation> loadAnimations(int packId) {
        return animationsDao.loadWhere("parent_id=?", new String[] { String.valueOf(packId) }, null, null, null);
    }

    public Animation loadAnimation(int animId) {
        final List<Animation> items = animationsDao.loadWhere("id=?", new String[] { String.valueOf(animId) }, null, null, null);
        if (items != null && !items.isEmpty()) {
            return items.get(0);
        }
        return null;
    }

    public void removeAnimationsForPack(int packId) {
        animationsDao.removeWhere("parent_id=" + packId, null);
    }

    public void updateAnimation(Animation anim) {
        animationsDao.update("id=" + String.valueOf(anim.id), null, anim);
    }

    public void saveAnimation(Animation anim) {
        animationsDao.save(anim);
    }

    @Nullable
    private File cacheFile(String name) {
        // Returns the file only if its canonical path lies strictly inside the cache folder. For
        // example, "../x" resolves to the parent of animcache, fails the prefix test and yields
        // null; a canonicalisation error also yields null.
        final File file = new File(cacheDir + "/" + name);
        try {
            final String base = new File(cacheDir).getCanonicalPath();
            // Appending the separator keeps a sibling such as "animcache2/x" from passing, and it
            // also rejects the folder itself.
            if (file.getCanonicalPath().startsWith(base + File.separator)) {
                return file;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Stores the marshalled sprite as "<archiveId>.build" next to the archive; for example
     * archiveId "a1" gives "a1.build". Nothing is written when the path is rejected.
     */
    public void saveCachedAnimationSprite(Animation animation, AnimationSprite sprite) {
        final byte[] data = ParcelableUtils.marshall(sprite);
        File file = cacheFile(animation.archiveId + ".build");
        if (file == null) {
            return;
        }
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(file);
            os.write(data, 0, data.length);
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when the file is missing, its path is rejected, reading fails, or a single read
     * returns fewer bytes than the file length.
     */
    public AnimationSprite loadCachedAnimationSprite(Animation animation) {
        AnimationSprite sprite = null;
        final File file = cacheFile(animation.archiveId + ".build");
        if (file != null && file.exists()) {
            byte[] data = null;
            FileInputStream is = null;
            try {
                is = new FileInputStream(file);
                data = new byte[(int) file.length()];
                int read = is.read(data, 0, (int) file.length());
                if (read != file.length()) {
                    data = null;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            if (data != null) {
                sprite = ParcelableUtils.unmarshall(data, AnimationSprite.CREATOR);
            }
        }
        return sprite;
    }

    /**
     * Tries "animations/<archiveId>" in assets, then the same name in the cache folder. The caller
     * owns the returned stream and must close it.
     */
    public ZipInputStream openAnimationSpriteArchive(Animation animation) {
        InputStream is = null;
        final AssetManager assets = App.getContext().getAssets();
        try {
            is = assets.open("animations/" + animation.archiveId);
        } catch (IOException ex) {
        }
        if (is != null) {
            return new ZipInputStream(is);
        } else {
            ZipInputStream zis = null;
            final File file = cacheFile(animation.archiveId);
            if (file == null) {
                return null;
            }
            try {
                FileInputStream fis = new FileInputStream(file);
                zis = new ZipInputStream(fis);
            } catch (FileNotFoundException ex) {
            }
            // zis stays null when the cache file is missing, so callers get null instead of an
            // exception.
            return zis;
        }
    }

    public boolean isAnimationSpriteExists(Animation animation) {
        //check in assets first
        final AssetManager assets = App.getContext().getAssets();
        try {
            final List<String> items = Arrays.asList(assets.list("animations"));
            if (!items.isEmpty() && items.contains(animation.archiveId)) {
                return true;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // A failure to list assets returns false at once, without looking in the cache.
            return false;
        }
        //then check in cache
        File file = cacheFile(animation.archiveId);
        // A zero-length file, such as one just opened by streamForAnimation, counts as absent.
        return file != null && file.exists() && file.length() > 0;
    }

    /**
     * Opens the cache file for the archive for writing, truncating any existing content; returns
     * null if the path is rejected or the file cannot be opened. The caller must close it.
     */
    public OutputStream streamForAnimation(Animation animation) {
        FileOutputStream fos = null;
        File file = cacheFile(animation.archiveId);
        if (file == null) {
            return null;
        }
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        return fos;
    }

    /**
     * Deletes only the archive; the "<archiveId>.build" sprite file is left in place.
     */
    public void removeCachedAnimation(Animation animation) {
        File file = cacheFile(animation.archiveId);
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Empties both tables, then repeats the first-run import and placeholder creation and sets the
     * flag so init does not import again. Files in the cache folder are not touched.
     */
    public void clearAll(Context context) {
        packsDao.removeAll();
        animationsDao.removeAll();
        loadDefaultAnimations(context);
        createFakeRootAnimPack();
        //save prefs
        final Prefs prefs = Prefs.with(context, true);
        prefs.save(Prefs.ANIMS_LOADED_DEFAULT, true);
        prefs.apply();
    }
}
