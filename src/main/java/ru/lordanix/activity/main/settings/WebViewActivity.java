/*
 * Hosts WebViewFragment, which shows a page of the given address under the given caption.
 */
package ru.lordanix.activity.main.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentTransaction;

import ru.lordanix.R;
import ru.lordanix.activity.main.BaseActivity;
import ru.lordanix.fragment.settings.WebViewFragment;

public class WebViewActivity extends BaseActivity {

	private static final String PARAM_URL = "url";

	private static final String PARAM_CAPTION = "caption";

	/**
	 * caption is a string resource id and goes into the intent as an int beside the URL.
	 */
	public static void startActivity(final Activity activity, String url, @StringRes int caption) {
		Intent intent = new Intent(activity, WebViewActivity.class);
		intent.putExtra(PARAM_URL, url);
		intent.putExtra(PARAM_CAPTION, caption);
		activity.startActivity(intent);
	}

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_fragment);

		// Only a fresh start adds the fragment; after recreation the restored one keeps its
		// arguments.
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
			// A missing caption comes back as 0, which names no resource; a missing URL comes back
			// as null.
			tr.add(R.id.fragment_container, WebViewFragment.newInstance(intent.getStringExtra(PARAM_URL), intent.getIntExtra(PARAM_CAPTION, 0)));
			tr.commit();
		}
	}
}
