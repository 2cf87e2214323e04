/*
 * Shows the terms of use from a string resource. Back finishes it and returns to the welcome
 * screen that opened it.
 */
package ru.lordanix.activity.registration;

import android.app.Activity;
import android.os.Bundle;

import ru.lordanix.R;

public class TermsOfUseActivity extends Activity {

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_terms_of_use);
	}
}
