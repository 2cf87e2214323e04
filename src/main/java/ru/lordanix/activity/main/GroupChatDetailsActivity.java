/*
 * Hosts GroupChatDetailsFragment: the topic, image and members of a group chat.
 */
package ru.lordanix.activity.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import ru.lordanix.R;
import ru.lordanix.fragment.chat.GroupChatDetailsFragment;
import ru.lordanix.model.Chat;

public class GroupChatDetailsActivity extends BaseActivity {

	private static final String PARAM_CHAT = "chat";

	/**
	 * The chat goes along as a parcelable extra for the fragment.
	 */
	public static void startActivity(final Activity activity, Chat chat) {
		Intent intent = new Intent(activity, GroupChatDetailsActivity.class);
		intent.putExtra(PARAM_CHAT, chat);
		activity.startActivity(intent);
	}

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_fragment);

		// Skipped on recreation, when the fragment manager already brings back the fragment
		// together with its arguments.
		if (savedInstanceState == null) {
			final Chat chat = getIntent().getParcelableExtra(PARAM_CHAT);

			FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
			// The chat read from the intent becomes the fragment's argument.
			tr.add(R.id.fragment_container, GroupChatDetailsFragment.newInstance(chat));
			tr.commit();
		}
	}
}
