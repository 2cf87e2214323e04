/*
 * First registration screen. It plays the "Welcome_screen" sprite animation and shows an agreement
 * line whose second half opens the terms of use. The continue button replaces this screen with
 * RegistrationActivity. Every onCreate also clears the chat, user, animation and stats caches, so
 * registration starts without any locally cached data.
 */
package ru.lordanix.activity.registration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.Map;

import ru.lordanix.R;
import ru.lordanix.anim.AnimationSprite;
import ru.lordanix.anim.LoadRegSpriteTask;
import ru.lordanix.anims.AnimCache;
import ru.lordanix.anims.model.Animation;
import ru.lordanix.cache.ChatCache;
import ru.lordanix.cache.UserCache;
import ru.lordanix.stats.StatsManager;
import ru.lordanix.view.AnimImageView;

public class HelloActivity extends Activity implements View.OnClickListener {

	private AnimImageView animImageView;

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_hello);

		animImageView = ButterKnife.findById(HelloActivity.this, R.id.animated_image);

		Animation animation = new Animation();
		animation.width = 640;
		animation.height = 418;
		animImageView.setAnimation(animation);

		// On success, the bitmaps and sprite are handed to the view before startAnimations is
		// called. A failed load leaves the view without frames, and the continue button still
		// works.
		LoadRegSpriteTask task = new LoadRegSpriteTask("Welcome_screen") {
			@Override protected void onAnimationLoaded(AnimationSprite sprite, Map<String, Bitmap> bitmaps) {
				animImageView.setBitmaps(bitmaps);
				animImageView.setAnimationSprite(sprite);
				animImageView.startAnimations(true);
			}

			@Override protected void onAnimationLoadFailed() {
			}
		};
		task.execute();

		findViewById(R.id.button_continue).setOnClickListener(this);

		makeClickableSpan((TextView) findViewById(R.id.agree_label));

		// This runs on every onCreate, including a recreation after a configuration change, not
		// only on the first launch.
		clearDatabase();
	}

	@Override public void onClick(final View v) {
		// Only the continue button is registered with this listener. The id check means other
		// views that are given the same listener are ignored.
		if (v.getId() == R.id.button_continue) {
			Intent intent = new Intent(HelloActivity.this, RegistrationActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Wipes four singleton caches in turn; only AnimCache needs the activity passed in as a
	 * Context.
	 */
	private void clearDatabase() {
		ChatCache.getInstance().clearAll();
		UserCache.getInstance().clearAll();
		AnimCache.getInstance().clearAll(this);
		StatsManager.getInstance().clearAll();
	}

	/**
	 * Builds "agreement terms" with a single space between them: the agreement black, the terms
	 * blue and clickable.
	 */
	private void makeClickableSpan(TextView agreeText) {
		String agreement = getResources().getString(R.string.activity_hello_agree_text);
		String terms = getResources().getString(R.string.activity_hello_agree_text2);

		SpannableStringBuilder ssb = new SpannableStringBuilder(agreement + " " + terms);

		ssb.setSpan(
				new ForegroundColorSpan(getResources().getColor(android.R.color.black))
				, 0, agreement.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(
				new ForegroundColorSpan(getResources().getColor(R.color.default_blue))
				, agreement.length() + 1, agreement.length() + 1 + terms.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		ssb.setSpan(new ClickableSpan() {
			@Override public void onClick(final View widget) {
				showTermsOfUse();
			}
		}, agreement.length() + 1, agreement.length() + 1 + terms.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		agreeText.setText(ssb);
		// Without LinkMovementMethod, the TextView would not pass touches to the ClickableSpan, so
		// the link would not open.
		agreeText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Unlike the continue button, this does not finish the screen, so back returns to the welcome
	 * screen.
	 */
	private void showTermsOfUse() {
		Intent intent = new Intent(this, TermsOfUseActivity.class);
		startActivity(intent);
	}
}
