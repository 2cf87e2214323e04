package ru.lordanix.anim;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ru.lordanix.plist.PlistDictionaryValue;
import ru.lordanix.plist.PlistParser;

/**
 * Базовый класс для загрузки анимации из ZIP-архива.
 */

public abstract class AbsLoadSpriteTask extends AsyncTask <Void, Void, Void> {

	protected Map<String, Bitmap> bitmapMap = new HashMap<String, Bitmap>();
	protected AnimationSprite sprite;

	/**
	 *
	 * @param zipIs - поток ZIP файла анимации
	 * @param animationName - имя файла анимации
	 * @return - результат загузки спрайта (успех/неудача)
	 */
	protected boolean loadAnimationFromZip(ZipInputStream zipIs, String animationName) {
		boolean result = false;

		if (zipIs != null && !TextUtils.isEmpty(animationName)) {
			String plistFileName = animationName + IMG_EXTENSION + "/" + animationName + ".plist";

			try {
				ZipEntry ze;

				while ((ze = zipIs.getNextEntry()) != null) {
					String fName = ze.getName();

					if (fName.equalsIgnoreCase(plistFileName)) {
						if (sprite == null) {
							sprite = loadAnimationPlist(zipIs);
						}
					} else {
						String fExt = fName.substring(fName.lastIndexOf('.') + 1);

						if (fExt.equalsIgnoreCase("png")) {
							boolean status = loadBitmap(fName, zipIs);
							if (!status) {
								sprite = null;
								bitmapMap = null;

								return result;
							}
						}
					}
				}

				result = true;

			} catch (IOException e) {
				e.printStackTrace();
				sprite = null;
				bitmapMap = null;
			} finally {
				try {
					zipIs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}

	/**
	 * Загрузка данных о расположении анимационных фреймов в системе координат спрайта из plist файла анимации
	 * @param zipIs - поток ZIP файла анимации
	 * @return - {@link AnimationSprite}
	 */
	private AnimationSprite loadAnimationPlist(ZipInputStream zipIs) {
		AnimationSprite result = null;

		PlistParser pp = new PlistParser();

		PlistDictionaryValue plistDictionary = (PlistDictionaryValue)pp.parse(zipIs);

		if (plistDictionary != null) {
			result = AnimationSprite.fromPlist(plistDictionary);
		}

		return result;
	}

	/**
	 * Загрузка изображения из ZIP;
	 * Ошибка создания изображения может возникнуть при нехватке памяти
	 * @param entryName - имя записи в архиве
	 * @param zipIs - поток ZIP файла анимации
	 * @return - результат загрузки (успех/неудача)
	 */
	private boolean loadBitmap(String entryName, ZipInputStream zipIs) {
		Bitmap bmp;

		try {
			bmp = BitmapFactory.decodeStream(zipIs);
		}
		catch(OutOfMemoryError error) {
			Answers.getInstance().logCustom(new CustomEvent("LOAD_SPRITE_TASK")
							.putCustomAttribute("loadBitmap", ""));

			return false;
		}

		int idx = entryName.lastIndexOf('/');
		if (idx != -1) {
			entryName = entryName.substring(idx + 1);
		}

		bitmapMap.put(entryName, bmp);

		return true;
	}

	private static final String IMG_EXTENSION = ".atlasc";
}
