/*
 * Hosts AddContactFragment. Started from the contacts tab it adds a new contact; started from a
 * fragment with a user it edits that user and answers request 112 with the result extra "user".
 */
package ru.lordanix.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import ru.lordanix.R;
import ru.lordanix.fragment.contacts.AddContactFragment;
import ru.lordanix.model.User;

public class AddContactActivity extends BaseActivity {

	public static final int REQUEST_CODE = 112;

	private static final String PARAM_USER = "user";

	public static void startActivity(final Activity activity) {
		activity.startActivity(new Intent(activity, AddContactActivity.class));
	}

	public static void startActivity(Fragment fragment, User user) {
		Intent intent = new Intent(fragment.getActivity(), AddContactActivity.class);
		intent.putExtra(PARAM_USER, user);
		fragment.startActivityForResult(intent, REQUEST_CODE);
	}

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_fragment);

		if (savedInstanceState == null) {
			final User user = getIntent().getParcelableExtra(PARAM_USER);

			FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
			tr.add(R.id.fragment_container, AddContactFragment.newInstance(user));
			tr.commit();
		}
	}
}
