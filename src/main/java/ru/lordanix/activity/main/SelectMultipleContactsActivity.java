/*
 * Runs a two-step group chat setup. NewGroupChatFragment first collects a topic and optionally an
 * image, reported through onTopicSelected and onImageSelected; onTopicSelected then swaps in
 * SelectContactFragment, whose choice arrives in onUsersSelected. The result holds the topic, the
 * image path if one was chosen and the picked user ids as an int array. topic and imageFileName go
 * into the saved instance state so they survive recreation between the steps.
 */
package ru.lordanix.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.util.Set;

import ru.lordanix.R;
import ru.lordanix.fragment.contacts.NewGroupChatFragment;
import ru.lordanix.fragment.contacts.SelectContactFragment;

public class SelectMultipleContactsActivity extends BaseActivity {

	public static final int REQUEST_CODE = 102;

	public static final String PARAM_TOPIC = "topic";

	public static final String PARAM_IMAGE = "image";

	public static final String PARAM_USERS_LIST = "users_list";

	private String imageFileName;

	private String topic;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_with_fragment );

		if ( savedInstanceState == null ) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction tr = fm.beginTransaction();
			tr.add( R.id.fragment_container, NewGroupChatFragment.newInstance() );
			tr.commit();
		} else {
			// Restores values picked in the first step; the fragment manager restores the current
			// fragment by itself.
			topic = savedInstanceState.getString( PARAM_TOPIC );
			imageFileName = savedInstanceState.getString( PARAM_IMAGE );
		}
	}

	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
		outState.putString( PARAM_TOPIC, topic );
		outState.putString( PARAM_IMAGE, imageFileName );
	}

	public void onTopicSelected(String topic) {
		this.topic = topic;

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction tr = fm.beginTransaction();
		// Replacing rather than adding removes the topic screen from the container.
		tr.replace( R.id.fragment_container, SelectContactFragment.newInstance(true, false, false) );
		tr.commit();
	}

	public void onImageSelected(String path) {
		this.imageFileName = path;
	}

	public void onUsersSelected(Set<Integer> users) {
		Intent intent = new Intent();
		intent.putExtra(PARAM_TOPIC, topic);
		if (imageFileName != null) {
			intent.putExtra(PARAM_IMAGE, imageFileName);
		}
		int idx = 0;
		// Array order follows the set's iteration order; an empty set gives an empty array.
		int[] array = new int[users.size()];
		for (Integer id : users) {
			array[idx++] = id;
		}
		intent.putExtra(PARAM_USERS_LIST, array);

		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
