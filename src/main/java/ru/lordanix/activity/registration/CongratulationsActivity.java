/*
 * Plays the "Finished_registration" sprite animation and then opens the main screen. It moves on
 * either when the animation reports that it finished or when the user taps anywhere on the root
 * container. Both routes go through goNextActivity, which also finishes this screen, so back does
 * not return here. The sprite loads asynchronously and is handed to the image view only on
 * success; the failure callback is empty.
 */
package ru.lordanix.activity.registration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;

import java.util.Map;

import ru.lordanix.R;
import ru.lordanix.activity.main.MainActivity;
import ru.lordanix.anim.AnimationSprite;
import ru.lordanix.anim.LoadRegSpriteTask;
import ru.lordanix.anims.model.Animation;
import ru.lordanix.view.AnimImageView;

public class CongratulationsActivity extends Activity implements View.OnClickListener {

	private AnimImageView animImageView;

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_congratulations);
		findViewById(R.id.root_container).setOnClickListener(this);

		animImageView = ButterKnife.findById(this, R.id.animated_image);

		// The model carries only the frame size, 640 by 418; the frames themselves come from the
		// sprite task below.
		Animation animation = new Animation();
		animation.width = 640;
		animation.height = 418;
		animImageView.setAnimation(animation);

		animImageView.setAnimationListener(new AnimImageView.AnimationListener() {
			@Override public void onAnimationFinished() {
				// If a tap has already finished the activity, this keeps the end of the animation
				// from starting the main screen a second time.
				if (!isFinishing()) {
					goNextActivity();
				}
			}
		});

		LoadRegSpriteTask task = new LoadRegSpriteTask("Finished_registration") {
			@Override protected void onAnimationLoaded(AnimationSprite sprite, Map<String, Bitmap> bitmaps) {
				animImageView.setBitmaps(bitmaps);
				animImageView.setAnimationSprite(sprite);
				animImageView.startAnimations(true);
			}

			@Override protected void onAnimationLoadFailed() {
			}
		};
		task.execute();
	}

	private void goNextActivity() {
		Intent intent = new Intent(CongratulationsActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	@Override public void onClick(final View v) {
		// Skip on any click
		goNextActivity();
	}
}
