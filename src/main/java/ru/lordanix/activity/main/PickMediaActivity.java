/*
 * Hosts PickMediaFragment for choosing media to send and returns the choice to the calling
 * fragment. startActivity passes the first media Uri and a camera flag under request code 108; the
 * fragment reports back through onMediaSelected, which puts the Uri list and an optional message
 * into the result and finishes.
 */
package ru.lordanix.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import java.util.ArrayList;

import ru.lordanix.R;
import ru.lordanix.fragment.chat.PickMediaFragment;

public class PickMediaActivity extends BaseActivity {

	public static final int REQUEST_CODE = 108;

	public static final String PARAM_MESSAGE = "message";

	public static final String PARAM_MEDIA = "media";

	private static final String PARAM_FIRST_MEDIA = "first_media";

	private static final String PARAM_FROM_CAMERA = "from_camera";

	/**
	 * Kept so back presses can be forwarded; set either by creating the fragment or, after
	 * recreation, by finding it in the container.
	 */
	private PickMediaFragment fragment;

	public static void startActivity(Fragment fragment, Uri media, boolean isFromCamera) {
		Intent newIntent = new Intent(fragment.getActivity(), PickMediaActivity.class);
		newIntent.putExtra(PARAM_FIRST_MEDIA, media);
		newIntent.putExtra(PARAM_FROM_CAMERA, isFromCamera);
		fragment.startActivityForResult( newIntent, REQUEST_CODE );
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_with_fragment );

		if ( savedInstanceState == null ) {
			Bundle extras = getIntent().getExtras();
			// Extras are read with no null check; startActivity always supplies both the Uri and
			// the flag.
			Uri firstMedia = extras.getParcelable(PARAM_FIRST_MEDIA);
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction tr = fm.beginTransaction();
			fragment = PickMediaFragment.newInstance(firstMedia, extras.getBoolean(PARAM_FROM_CAMERA));
			tr.add( R.id.fragment_container, fragment );
			tr.commit();
		} else {
			FragmentManager fm = getSupportFragmentManager();
			// After recreation the fragment manager has already restored the fragment, so it is
			// looked up rather than added, which would stack a second copy.
			fragment = ( PickMediaFragment ) fm.findFragmentById( R.id.fragment_container );
		}
	}

	@Override
	public void onBackPressed() {
		// The superclass handler is not called, so whether back leaves the screen is decided by
		// the fragment.
		fragment.onBackPressed();
	}

	public void onMediaSelected( ArrayList<Uri> media, String message ) {
		Intent intent = new Intent(  );
		intent.putParcelableArrayListExtra( PARAM_MEDIA, media );
		// A null or empty message is left out, so a caller sees no PARAM_MESSAGE extra when there
		// is no text.
		if ( !TextUtils.isEmpty( message ) ) {
			intent.putExtra( PARAM_MESSAGE, message );
		}

		setResult( Activity.RESULT_OK, intent );
		finish();
	}

}
