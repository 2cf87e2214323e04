/*
 * Hosts the main four-tab screen and routes push-notification intents into chats. onCreate sends
 * the user to StartActivity when no token or stored user exists; otherwise it binds views, builds
 * the ViewPager and keeps the tab bar's icons and stripes in step with the current page through
 * selectedTab. Notification extras from the launch intent or onNewIntent either open a cached chat
 * or find or create a private chat with a user. A creation that must wait for the chat login is
 * parked in pendingUser and pendingQBUserId until onLoggedInQB, and a progress dialog covers it
 * until success, error or logout.
 */
package ru.lordanix.activity.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.crashlytics.android.Crashlytics;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.model.QBUser;

import eu.inloop.qualelor.GcmHelper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lordanix.R;
import ru.lordanix.activity.StartActivity;
import ru.lordanix.anims.AnimCache;
import ru.lordanix.cache.ChatCache;
import ru.lordanix.cache.UserCache;
import ru.lordanix.fragment.AbsFragment;
import ru.lordanix.fragment.chat.ChatListFragment;
import ru.lordanix.fragment.contacts.ContactsFragment;
import ru.lordanix.fragment.favourites.FavoritesFragment;
import ru.lordanix.fragment.settings.SettingsFragment;
import ru.lordanix.model.Chat;
import ru.lordanix.model.User;
import ru.lordanix.qb.ChatService;
import ru.lordanix.rest.RestClient;
import ru.lordanix.service.ContactsSyncService;
import ru.lordanix.service.UploadService;
import ru.lordanix.utils.NetworkUtils;
import ru.lordanix.utils.Prefs;

public class MainActivity extends BaseActivity {

	@Bind(R.id.view_pager)
	ViewPager pager;

	@Bind( R.id.unread_messages )
	TextView unreadMessagesCount;

	/**
	 * id контейнеров в таб-баре, в порядке следования.
	 */
	private int[] tabBarContainerIds = new int[] {R.id.tab_bar_container_chat, R.id.tab_bar_container_favorites,
			R.id.tab_bar_container_contacts, R.id.tab_bar_container_settings};

	/**
	 * Полоски таб-бара, в порядке следования.
	 */
	@Bind( {R.id.tab_bar_stripe_chat, R.id.tab_bar_stripe_favorites,
			R.id.tab_bar_stripe_contacts, R.id.tab_bar_stripe_settings} )
	View[] tabBarStripes;

	/**
	 * Картинки таб-бара, в порядке следования.
	 */
	@Bind( {R.id.tab_bar_icon_chat, R.id.tab_bar_icon_favorites, R.id.tab_bar_icon_contacts, R.id.tab_bar_icon_settings} )
	ImageView[] tabBarImages;

	/**
	 * Активный таб.
	 */
	private int selectedTab = 1;

	/**
	 * Non-null only while a chat is being created; showProgressDialog does nothing if one is
	 * already open, and hideProgressDialog dismisses it and resets this to null.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Set together with pendingUser when a chat has to wait for the chat login; pendingUser being
	 * non-null is what marks a request as pending, and a newer request overwrites an older one.
	 */
	private int pendingQBUserId;

	private User pendingUser;

	/**
	 * Stored chat user read from Prefs in onCreate; it also supplies the Crashlytics user id and
	 * email and is returned by getStoredUser.
	 */
	private QBUser user;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		Prefs prefs = Prefs.with(this);
		String token = prefs.getString( Prefs.TOKEN );
		this.user = prefs.getUser();
		if (TextUtils.isEmpty(token) || user == null) {
			// Нет токена или пользователя (если убрать проверку, приложение упадет через пару строк),
			// отправляем пользователя на начальный экран.
			Intent intent = new Intent(this, StartActivity.class);
			startActivity(intent);

			// Finishing here skips setContentView and binding, so pager and the other bound fields
			// stay null for this instance.
			finish();
		} else {
			// Токен получен, продолжаем работу.
			RestClient.setToken(token);
			// Crash reports from here on carry the stored user's id and email.
			Crashlytics.setUserIdentifier(String.valueOf(user.getId()));
			Crashlytics.setUserEmail(user.getEmail());

			setContentView( R.layout.activity_main );
			// Binding has to follow setContentView and precede setTabSelected, because
			// tabBarImages and tabBarStripes are null until ButterKnife fills them.
			ButterKnife.bind( this );

			// selectedTab starts at 1, so the favorites tab is highlighted and, through
			// setCurrentItem below, shown first.
			setTabSelected( selectedTab, true );
			TabsAdapter tabsAdapter = new TabsAdapter( getSupportFragmentManager() );
			pager.setAdapter( tabsAdapter );
			pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
					// Nothing to do.
				}

				@Override
				public void onPageSelected( int position ) {
					// Clears the old tab's marking before selectedTab moves, so after a swipe only
					// the new tab's icon and stripe are marked.
					setTabSelected(selectedTab, false);
					selectedTab = position;
					setTabSelected(selectedTab, true);

					//hide virtual keyboard if EditText in focus
					View focusedView = getCurrentFocus();
					if (focusedView != null && focusedView instanceof EditText) {
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
					}
				}

				@Override
				public void onPageScrollStateChanged( int state ) {
					// Nothing to do.
				}
			} );
			// The listener is already attached; if this call reports a page change, it unmarks and
			// re-marks tab 1, leaving the tab bar as set above.
			pager.setCurrentItem( selectedTab );
			AnimCache.getInstance().init( this );

			GcmHelper.init( this );

			// A launch from a notification carries its payload in the starting intent, so it is
			// handled once here; intents delivered later to this instance go through onNewIntent.
			handleGCM(getIntent());

			// Fills the badge from cached chats at start; the public overload taking a count can
			// refresh it later.
			updateUnreadMessageCount();
		}
	}

	@Override
	protected void onNewIntent( Intent intent ) {
		super.onNewIntent( intent );

		handleGCM(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Contact sync is started again on every resume, not just once at creation.
		startService( new Intent( this, ContactsSyncService.class ) );
	}

	@Override
	protected void onLoggedInQB() {
		// Starts UploadService and finishes a chat creation that waited for the login; clearing
		// pendingUser afterwards keeps it from running twice.
		startService(new Intent(this, UploadService.class));

		if (pendingUser != null) {
			createChat(pendingUser, pendingQBUserId);
			pendingUser = null;
		}
	}

	@Override
	protected void onLoggedOutQB() {
		// Closes a progress dialog still open for chat creation when the chat session ends.
		hideProgressDialog();
	}

	/**
	 * Two payload shapes are handled: a "dialog_id" extra opens that chat if it is cached;
	 * otherwise a "gcm_bundle" holding "phone_number" and a "custom_data" JSON leads to a private
	 * chat with the matching cached user. Any missing value, unknown chat or user, or an id of -1
	 * ends handling with no feedback.
	 */
	private void handleGCM(Intent intent) {
		String dialogId = intent.getStringExtra("dialog_id");
		if (!TextUtils.isEmpty(dialogId)) {
			Chat chat = ChatCache.getInstance().getChatByQBId(dialogId);
			if (chat != null) {
				ChatActivity.startActivity(this, chat);
			}
		} else {
			Bundle gcmBundle = intent.getBundleExtra("gcm_bundle");
			if (gcmBundle != null) {
				String phoneNumber = gcmBundle.getString("phone_number");
				if (!TextUtils.isEmpty(phoneNumber)) {
					User user = UserCache.getInstance().findUserByPhone(phoneNumber);
					if (user != null) {
						String customData = gcmBundle.getString("custom_data");
						if (!TextUtils.isEmpty(customData)) {
							int quickBloxId = getQuickBloxId(customData);
							if ( quickBloxId != -1 ) {
								createChatWithUser(user, quickBloxId);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Returns -1 for null input, invalid JSON or a missing key; for example {"quickblox_id":42}
	 * gives 42 and {} gives -1.
	 */
	private int getQuickBloxId(String params) {
		int quickBloxId = -1;
		if ( params != null ) {
			try {
				quickBloxId = new JSONObject(params).optInt( "quickblox_id", -1 );
			} catch ( JSONException e ) {
				e.printStackTrace();
			}
		}
		return quickBloxId;
	}

	private void createChatWithUser(User user, int quickBloxId) {
		// try to find existing chat
		List<Chat> chats = ChatCache.getInstance().getChatList();
		// An existing private chat with the same chat user id is opened instead of creating a
		// second one; group chats are skipped even when the id matches.
		for (Chat chat : chats) {
			if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
				if (chat.qbloxUserId == quickBloxId) {
					ChatActivity.startActivity(this, chat);

					return;
				}
			}
		}
		// create new chat
		if (NetworkUtils.isNetworkAvailable(this)) {
			showProgressDialog();
			// When not logged in, the dialog stays up while the request waits in the pending
			// fields for onLoggedInQB.
			if (ChatService.getInstance().isLoggedIn()) {
				createChat(user, quickBloxId);
			} else {
				// Ждем вызова onLoggedInQB
				pendingUser = user;
				pendingQBUserId = quickBloxId;
			}
		}
	}

	private void createChat(final User user, int quickBloxId) {
		QBPrivateChatManager privateChatManager = QBChatService.getInstance().getPrivateChatManager();
		if (privateChatManager != null) {
			// Both callbacks dismiss the progress dialog first; on success the new dialog is saved
			// into ChatCache with the current user, and the resulting Chat is what ChatActivity
			// opens.
			privateChatManager.createDialog(quickBloxId, new QBEntityCallbackImpl<QBDialog>() {
				@Override
				public void onSuccess(QBDialog result, Bundle params) {
					hideProgressDialog();

					QBUser currentUser = ChatService.getInstance().getCurrentUser( MainActivity.this );
					Chat newChat = ChatCache.getInstance().saveDialog(result, currentUser);
					ChatActivity.startActivity(MainActivity.this, newChat);
				}

				@Override
				public void onError(List<String> errors) {
					hideProgressDialog();
					Toast.makeText(MainActivity.this, errors.toString(), Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	private void showProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.fragment_chat_list_creating_chat));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

	private void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Устанавливает указанное состояние таба.
	 *
	 * Устанавливает видимость полоски и состояние картинки.
	 *
	 * @param tabIdx Индекс таба (от 0 до 3).
	 * @param isSelected Признак: таб выделен или нет.
	 */
	private void setTabSelected( int tabIdx, boolean isSelected ) {
		// tabIdx must be 0 to 3 to fit both arrays; any other index throws
		// ArrayIndexOutOfBoundsException.
		tabBarImages[tabIdx].setSelected(isSelected);
		tabBarStripes[tabIdx].setVisibility(isSelected ? View.VISIBLE : View.GONE);
	}

	/**
	 * Срабатывает при нажатии на контейнер.
	 *
	 * Вычисляет, какой контейнер был нажат, и переключает соответствующую вкладку.
	 *
	 * @param v Контейнер, по которому кликнули.
	 */
	@OnClick( {R.id.tab_bar_container_chat, R.id.tab_bar_container_favorites,
			R.id.tab_bar_container_contacts, R.id.tab_bar_container_settings} )
	public void onTabBarContainerClicked( View v ) {
		// Maps the clicked view's id to its position in tabBarContainerIds, e.g.
		// tab_bar_container_contacts gives 2; -1 means the view is not a tab container.
		int containerIdx = -1;
		for ( int idx = 0; idx < tabBarContainerIds.length; idx++ ) {
			if ( v.getId() == tabBarContainerIds[idx] ) {
				containerIdx = idx;
				break;
			}
		}

		if ( containerIdx == -1 || containerIdx == selectedTab ) {
			return;
		}

		// Switches pages without the scroll animation. The pager's listener may already move the
		// marking; the lines below set it again, and repeating setTabSelected for one index leaves
		// the same state.
		pager.setCurrentItem( containerIdx, false );

		setTabSelected(selectedTab, false);
		selectedTab = containerIdx;
		setTabSelected(selectedTab, true);
	}

	/**
	 * Same id-to-tab mapping as onTabBarContainerClicked, but the pager scrolls to the new page
	 * with animation.
	 */
	public void onClick( View v ) {
		int containerIdx = -1;
		for ( int idx = 0; idx < tabBarContainerIds.length; idx++ ) {
			if ( v.getId() == tabBarContainerIds[idx] ) {
				containerIdx = idx;
				break;
			}
		}

		if ( containerIdx == -1 || containerIdx == selectedTab ) {
			return;
		}

		pager.setCurrentItem( containerIdx, true );

		setTabSelected(selectedTab, false);
		selectedTab = containerIdx;
		setTabSelected(selectedTab, true);
	}

	public QBUser getStoredUser() {
		return user;
	}

	/**
	 * Positions 0 to 3 are chat list, favorites, contacts and settings, matching the tab arrays;
	 * any other position yields null.
	 */
	private static class TabsAdapter extends FragmentStatePagerAdapter {

		public TabsAdapter( FragmentManager fm ) {
			super( fm );
		}

		@Override
		public Fragment getItem( int position ) {
			AbsFragment fragment;

			switch ( position ) {
				case 0:
					fragment = ChatListFragment.newInstance();
					break;
				case 1:
					fragment = FavoritesFragment.newInstance();
					break;
				case 2:
					fragment = ContactsFragment.newInstance();
					break;
				case 3:
					fragment = SettingsFragment.newInstance();
					break;
				default:
					fragment = null;
					break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return 4;
		}

		/**
		 * With saveState returning null and this ignoring its input, the adapter carries no saved
		 * page state across recreation of the activity.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			// Делаем ничего; не сохраняем фрагменты
		}

		@Override
		public Parcelable saveState() {
			return null;	// Фрагменты не сохраняем
		}
	}

	private void updateUnreadMessageCount() {
		// Sums unread counts over all cached chats, e.g. chats with 2, 0 and 5 unread give 7; a
		// null or empty list gives 0.
		int count = 0;
		List<Chat> chatList = ChatCache.getInstance().getChatList();
		if (chatList != null && !chatList.isEmpty()) {
			for (Chat chat : chatList) {
				count += chat.unreadMessageCount;
			}
		}
		updateUnreadMessageCount(count);
	}

	public void updateUnreadMessageCount(int count) {
		// A zero count hides the badge instead of showing "0".
		if (count == 0) {
			unreadMessagesCount.setVisibility(View.GONE);
		} else {
			unreadMessagesCount.setVisibility(View.VISIBLE);
			unreadMessagesCount.setText(String.valueOf(count));
		}
	}

}
