/*
 * Hosts ContactMediaFragment: the photos and videos exchanged with one user.
 */
package ru.lordanix.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ru.lordanix.R;
import ru.lordanix.fragment.contacts.ContactMediaFragment;
import ru.lordanix.model.User;

public class ContactMediaActivity extends BaseActivity {

	private static final String PARAM_USER = "user";

	/**
	 * The user goes along as a parcelable extra that onCreate reads back.
	 */
	public static void startActivity(final Activity activity, User user) {
		Intent intent = new Intent(activity, ContactMediaActivity.class);
		intent.putExtra(PARAM_USER, user);
		activity.startActivity(intent);
	}

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_fragment);

		// On recreation the restored fragment stays; adding it again would put a second one in the
		// container.
		if (savedInstanceState == null) {
			final User user = getIntent().getParcelableExtra(PARAM_USER);

			FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
			// The fragment receives the user from the intent, null if the extra was missing.
			tr.add(R.id.fragment_container, ContactMediaFragment.newInstance(user));
			tr.commit();
		}
	}
}
