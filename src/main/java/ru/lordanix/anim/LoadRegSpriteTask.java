/*
 * Loads a named sprite sheet from the app's assets off the main thread and reports the result to
 * subclass callbacks. doInBackground opens the archive and passes it to the inherited
 * loadAnimationFromZip, which fills sprite and bitmapMap. onPostExecute then calls exactly one of
 * the two abstract methods.
 */
package ru.lordanix.anim;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipInputStream;

import ru.lordanix.App;

public abstract class LoadRegSpriteTask extends AbsLoadSpriteTask {

	/**
	 *
	 * @param name - имя spritesheet
	 */
	public LoadRegSpriteTask(String name) {
		animationName = name;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (!TextUtils.isEmpty(animationName)) {
			ZipInputStream zipIs = openAnimationSpriteArchive();

			loadAnimationFromZip(zipIs, animationName);
		}
		return null;
	}

	@Override
	final protected void onPostExecute(Void aVoid) {
		// A missing asset leaves sprite null, and the inherited loader sets both fields to null
		// when a read or decode fails, so each of these cases ends in onAnimationLoadFailed.
		if (sprite == null || bitmapMap == null) {
			onAnimationLoadFailed();
		}
		else {
			onAnimationLoaded(sprite, bitmapMap);
		}
	}

	/**
	 * Открытие потока данных из ZIP spritesheet
	 */
	private ZipInputStream openAnimationSpriteArchive() {
		ZipInputStream stream = null;

		AssetManager am = App.getContext().getAssets();

		// For the name "intro" the path is "registration/intro.zip"; the method returns null if
		// the asset cannot be opened.
		String filename = BASE_PATH + "/" + animationName + ".zip";

		try {
			InputStream is = am.open(filename);
			stream = new ZipInputStream(is);
		} catch (IOException e) {
			Log.e(TAG, "Failed to load animation from assets: " + filename);
		}

		return stream;
	}

	/**
	 * Вызывается из {@link #onPostExecute(Object)} в случае успешной загрузки анимации
	 */
	abstract protected void onAnimationLoaded(AnimationSprite sprite, Map<String, Bitmap> bitmapMap);

	/**
	 * Вызывается перед выходом из {@link #onPostExecute(Object)}, в случае неудачной загрузки анимации
	 */
	abstract protected void onAnimationLoadFailed();

	private String animationName;

	private static final String BASE_PATH = "registration";
	private static final String TAG = LoadRegSpriteTask.class.getSimpleName();
}
