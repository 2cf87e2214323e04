/*
 * Hosts ChatFragment for one chat. A translate fragment replaces the chat on the back stack, so
 * back returns to the chat and its onResume re-reads the translate settings.
 */
package ru.lordanix.activity.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import ru.lordanix.R;
import ru.lordanix.fragment.chat.ChatFragment;
import ru.lordanix.model.Chat;

public class ChatActivity extends BaseActivity {

	private static final String PARAM_CHAT = "chat";

	public static void startActivity(final Context context, Chat chat) {
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra(PARAM_CHAT, chat);
		context.startActivity(intent);
	}

	@Override protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_with_fragment);

		if (savedInstanceState == null) {
			final Chat chat = getIntent().getParcelableExtra(PARAM_CHAT);

			FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
			tr.add(R.id.fragment_container, ChatFragment.newInstance(chat));
			tr.commit();
		}
	}

	public void showTranslateFragment(Fragment fragment) {
		FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
		tr.replace(R.id.fragment_container, fragment);
		tr.addToBackStack(null);
		tr.commit();
	}
}
