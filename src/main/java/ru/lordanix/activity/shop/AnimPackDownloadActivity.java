/*
 * Hosts AnimPackDownloadFragment for a single animation pack. The static startActivity puts the
 * pack into the intent as a Parcelable extra. onCreate reads it back and adds the fragment only on
 * a fresh start; after recreation, the fragment manager restores the existing fragment.
 */
package ru.lordanix.activity.shop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ru.lordanix.R;
import ru.lordanix.activity.main.BaseActivity;
import ru.lordanix.anims.model.AnimationPack;
import ru.lordanix.fragment.shop.AnimPackDownloadFragment;

public class AnimPackDownloadActivity extends BaseActivity {


	private static final String PARAM_ANIM_PACK = "anim_pack";

	public static void startActivity(final Context context, AnimationPack animPack) {
		Intent intent = new Intent(context, AnimPackDownloadActivity.class);

		intent.putExtra(PARAM_ANIM_PACK, animPack);

		context.startActivity(intent);
	}

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_fragment);

		if (savedInstanceState == null) {
			// getExtras assumes the activity was launched through startActivity above, which
			// always sets the extra; another launch path without extras would throw here.
			final AnimationPack animPack = getIntent().getExtras().getParcelable(PARAM_ANIM_PACK);

			FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
			tr.add(R.id.fragment_container, AnimPackDownloadFragment.newInstance(animPack));
			tr.commit();
		}
	}
}
