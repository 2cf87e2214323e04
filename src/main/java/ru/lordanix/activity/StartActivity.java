/*
 * Launcher. A stored token and user lead to MainActivity, anything else to the welcome screen.
 * It finishes itself, so back never returns here.
 */
package ru.lordanix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import ru.lordanix.activity.main.MainActivity;
import ru.lordanix.activity.registration.HelloActivity;
import ru.lordanix.utils.Prefs;

public class StartActivity extends Activity {

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Prefs prefs = Prefs.with(this);
		boolean registered = !TextUtils.isEmpty(prefs.getString(Prefs.TOKEN)) && prefs.getUser() != null;

		startActivity(new Intent(this, registered ? MainActivity.class : HelloActivity.class));
		finish();
	}
}
