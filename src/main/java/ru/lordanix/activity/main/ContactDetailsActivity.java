/*
 * Hosts ContactDetailsFragment for a user, or for a contact shared in a chat. The shared form is
 * started for request 110; the fragment answers it with the chat to open in the extra "chat".
 */
package ru.lordanix.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import ru.lordanix.R;
import ru.lordanix.fragment.contacts.ContactDetailsFragment;
import ru.lordanix.model.ShareContact;
import ru.lordanix.model.User;

public class ContactDetailsActivity extends BaseActivity {

	/**
	 * Only the shared-contact form is started with this code, so only its callers get a result.
	 */
	public static final int REQUEST_CODE = 110;

	private static final String PARAM_USER = "user";

	private static final String PARAM_SHARE_CONTACT = "share_contact";

	/**
	 * Opens the details of a known user; no result is expected.
	 */
	public static void startActivity(final Activity activity, User user) {
		Intent intent = new Intent(activity, ContactDetailsActivity.class);
		intent.putExtra(PARAM_USER, user);
		activity.startActivity(intent);
	}

	public static void startActivity(Fragment fragment, ShareContact contact) {
		Intent intent = new Intent(fragment.getActivity(), ContactDetailsActivity.class);
		intent.putExtra(PARAM_SHARE_CONTACT, contact);
		fragment.startActivityForResult(intent, REQUEST_CODE);
	}

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_fragment);

		// After recreation the fragment manager restores the fragment itself, so it is added only
		// on first creation.
		if (savedInstanceState == null) {
			// Both extras are read; either may be absent and then comes back null.
			final ShareContact contact = getIntent().getParcelableExtra(PARAM_SHARE_CONTACT);
			final User user = getIntent().getParcelableExtra(PARAM_USER);

			FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
			// When both are present the shared contact wins; otherwise the user is passed, null if
			// that extra was missing too.
			tr.add(R.id.fragment_container, contact != null ? ContactDetailsFragment.newInstance(contact) : ContactDetailsFragment.newInstance(user));
			tr.commit();
		}
	}
}
