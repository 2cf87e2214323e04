/*
 * Shows SelectContactFragment in one of three modes, each started from a fragment for a result:
 * picking a contact, optionally including unregistered ones, under request code 101; picking for
 * favourites, also under 101; or picking a recipient to forward a ChatMessage to, under 111.
 * onCreate reads the extras on first creation and builds the fragment for the chosen mode.
 */
package ru.lordanix.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import ru.lordanix.R;
import ru.lordanix.fragment.contacts.SelectContactFragment;
import ru.lordanix.model.ChatMessage;

public class SelectContactActivity extends BaseActivity {
	public static final int REQUEST_CODE = 101;

	public static final String PARAM_USER = "user";

	private static final String PARAM_IS_SELECT_NOT_REGISTERED = "select_not_registered";

	private static final String PARAM_IS_FAVOURITES = "is_favourites";

	public static final String PARAM_MESSAGE = "message";

	/**
	 * Differs from REQUEST_CODE so the caller's onActivityResult can tell forwarding apart from
	 * plain selection; the favourites launch shares REQUEST_CODE.
	 */
	public static final int REQUEST_CODE_FOR_FORWARD = 111;


	public static void startActivity(Fragment fragment, boolean isSelectNotRegistered) {
		Intent intent = new Intent( fragment.getActivity(), SelectContactActivity.class );
		intent.putExtra( PARAM_IS_SELECT_NOT_REGISTERED, isSelectNotRegistered );
		fragment.startActivityForResult( intent, REQUEST_CODE );
	}

	public static void startActivityForForward(Fragment fragment, ChatMessage chatMessage) {
		Intent intent = new Intent( fragment.getActivity(), SelectContactActivity.class );
		intent.putExtra( PARAM_MESSAGE, chatMessage );
		fragment.startActivityForResult( intent, REQUEST_CODE_FOR_FORWARD );
	}

	public static void startActivityForFavourites(Fragment fragment) {
		Intent intent = new Intent(fragment.getActivity(), SelectContactActivity.class);
		intent.putExtra(PARAM_IS_FAVOURITES, true);
		fragment.startActivityForResult(intent, REQUEST_CODE);
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_with_fragment );

		// On recreation nothing is added, because the fragment manager restores the fragment added
		// the first time.
		if ( savedInstanceState == null ) {
			boolean isSelectNotRegistered = false;
			boolean isFavourites = false;
			ChatMessage chatMessage = null;
			Bundle extras = getIntent().getExtras();
			// Missing extras leave both flags false and no message, which gives plain contact
			// selection.
			if ( extras != null ) {
				isSelectNotRegistered = extras.getBoolean( PARAM_IS_SELECT_NOT_REGISTERED, false );
				isFavourites = extras.getBoolean(PARAM_IS_FAVOURITES, false);
				chatMessage = extras.getParcelable( PARAM_MESSAGE );
			}
			Fragment fragment = null;
			// A forwarded message takes priority over the flags; the forward launcher sets no
			// flags anyway.
			if ( chatMessage != null ) {
				fragment = SelectContactFragment.newInstance( chatMessage );
			} else {
				// The first argument is false here, while SelectMultipleContactsActivity passes
				// true for its contact step.
				fragment = SelectContactFragment.newInstance( false, isSelectNotRegistered, isFavourites );
			}

			if ( fragment != null ) {
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction tr = fm.beginTransaction();
				tr.add( R.id.fragment_container, fragment );
				tr.commit();
			}
		}
	}
}
