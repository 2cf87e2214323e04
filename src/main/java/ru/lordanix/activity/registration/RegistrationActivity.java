/*
 * Hosts the registration steps as fragments in one container under a shared header. Each step sets
 * the header caption and works with the header button through the public methods, and moves on
 * with pushFragment. EnterPhoneFragment is added as the first step only when savedInstanceState is
 * null.
 */
package ru.lordanix.activity.registration;

import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.TextView;

import ru.lordanix.R;
import ru.lordanix.fragment.registration.EnterPhoneFragment;

public class RegistrationActivity extends FragmentActivity {
	private TextView tvHeaderCaption;
	private TextView tvHeaderButton;

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_registration);

		tvHeaderCaption = (TextView) findViewById(R.id.header_caption);
		tvHeaderButton = (TextView) findViewById(R.id.header_button);

		if (savedInstanceState == null) {
			FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
			final Fragment fragment = EnterPhoneFragment.newInstance();
			tr.add(R.id.fragment_container, fragment);
			tr.commit();
		}
	}


	public void setHeaderCaption(@StringRes final int resId) {
		tvHeaderCaption.setText(resId);
	}

	/**
	 * Returns the header button itself, so a step can change its text, visibility or click
	 * listener.
	 */
	public TextView getHeaderButton() {
		return tvHeaderButton;
	}


	/**
	 * The replace is not added to the back stack, so back leaves the activity instead of returning
	 * to the previous step.
	 */
	public void pushFragment(Fragment fragment) {
		FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
		tr.replace(R.id.fragment_container, fragment);
		tr.commit();
	}
}
