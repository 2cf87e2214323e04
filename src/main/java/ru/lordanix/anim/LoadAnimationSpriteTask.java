package ru.lordanix.anim;

import android.graphics.Bitmap;

import java.util.Map;
import java.util.zip.ZipInputStream;

import ru.lordanix.anims.AnimCache;
import ru.lordanix.anims.model.Animation;

/**
 * Класс для загрузки спрайтов анимации.
 */


public abstract class LoadAnimationSpriteTask extends AbsLoadSpriteTask {

	/**
	 *
	 * @param animation - {@link Animation}
	 */
	public LoadAnimationSpriteTask(Animation animation) {
		this.animation = animation;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (animation != null) {
			sprite = AnimCache.getInstance().loadCachedAnimationSprite(animation);

			ZipInputStream zipIs = AnimCache.getInstance().openAnimationSpriteArchive(animation);

			if (zipIs != null) {
				boolean status = loadAnimationFromZip(zipIs, animation.name);

				if (status) {
					if (sprite != null) {
						AnimCache.getInstance().saveCachedAnimationSprite(animation, sprite);
					}
				}
			} else {
				sprite = null;
			}
		}
		return null;
	}

	@Override
	final protected void onPostExecute(Void aVoid) {
		if (animation == null || sprite == null || bitmapMap == null) {
			onAnimationLoadFailed(animation);
		}
		else {
			onAnimationLoaded(animation, sprite, bitmapMap);
		}
	}

	/**
	 * Вызывается из {@link #onPostExecute(Object)} в случае успешной загрузки анимации
	 */
	abstract protected void onAnimationLoaded(Animation animation, AnimationSprite sprite,
											  Map<String, Bitmap> bitmapMap);

	/**
	 * Вызывается перед выходом из {@link #onPostExecute(Object)}, в случае неудачной загрузки анимации
	 * @param animation - {@link Animation}
	 */
	abstract protected void onAnimationLoadFailed(Animation animation);

	protected Animation animation;
}
