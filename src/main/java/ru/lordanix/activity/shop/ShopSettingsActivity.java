/*
 * Hosts ShopSettingsFragment, the settings page of the animation shop.
 */
package ru.lordanix.activity.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ru.lordanix.R;
import ru.lordanix.activity.main.BaseActivity;
import ru.lordanix.fragment.shop.ShopSettingsFragment;

public class ShopSettingsActivity extends BaseActivity {

	/**
	 * Opens the shop settings; nothing is passed.
	 */
	public static void startActivity(final Activity activity) {
		activity.startActivity(new Intent(activity, ShopSettingsActivity.class));
	}

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_fragment);

		// Adds the fragment only when there is no saved state, since the fragment manager brings
		// back the existing one and a second add would stack a copy.
		if (savedInstanceState == null) {
			FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
			tr.add(R.id.fragment_container, ShopSettingsFragment.newInstance());
			tr.commit();
		}
	}
}
