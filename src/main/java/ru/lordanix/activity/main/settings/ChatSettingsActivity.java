/*
 * Hosts ChatSettingsFragment: chat wallpaper and saving files to the gallery.
 */
package ru.lordanix.activity.main.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ru.lordanix.R;
import ru.lordanix.activity.main.BaseActivity;
import ru.lordanix.fragment.settings.ChatSettingsFragment;

public class ChatSettingsActivity extends BaseActivity {

	/**
	 * No extras are passed; the fragment needs no arguments.
	 */
	public static void startActivity(final Activity activity) {
		activity.startActivity(new Intent(activity, ChatSettingsActivity.class));
	}

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_fragment);

		// Only on first creation. After a configuration change the fragment manager restores the
		// existing fragment, and adding again would stack a second one.
		if (savedInstanceState == null) {
			FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
			tr.add(R.id.fragment_container, ChatSettingsFragment.newInstance());
			tr.commit();
		}
	}
}
