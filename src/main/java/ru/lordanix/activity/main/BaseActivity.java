package ru.lordanix.activity.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import ru.lordanix.qb.ChatService;

/**
 * Base of the app's activities: starts the chat login and reports chat login and logout.
 */
public class BaseActivity extends FragmentActivity {

	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			if ( ChatService.ACTION_LOGGED_IN.equals( intent.getAction() ) ) {
				onLoggedInQB();
			} else {
				onLoggedOutQB();
			}
		}
	};

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		IntentFilter filter = new IntentFilter( ChatService.ACTION_LOGGED_IN );
		filter.addAction( ChatService.ACTION_LOGGED_OUT );
		LocalBroadcastManager.getInstance( this ).registerReceiver( loginReceiver, filter );
	}

	@Override
	protected void onResume() {
		super.onResume();

		ChatService.getInstance().login( this );
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance( this ).unregisterReceiver( loginReceiver );

		super.onDestroy();
	}

	/**
	 * Called on the main thread after the chat login.
	 */
	protected void onLoggedInQB() {
	}

	/**
	 * Called on the main thread after the chat logout.
	 */
	protected void onLoggedOutQB() {
	}
}
