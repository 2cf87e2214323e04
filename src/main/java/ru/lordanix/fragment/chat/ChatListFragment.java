/*
 * Shows the user's chat dialogs, first from the local ChatCache and then from a server fetch, and
 * starts new private or group chats. onResume fills the list from the cache, starts a
 * QBGetChatList task guarded by isRunningQBTask, and listens for local broadcasts: "qb_message"
 * updates a row and the unread badge, while "qb_new_chat" fetches again. The nav bar buttons open
 * contact pickers, and onActivityResult turns their results into a private dialog (reusing an
 * existing chat with that user) or a group dialog, uploading the group image first when one was
 * picked. The adapter calls back to request avatars, which are fetched once per user id through
 * RestClient, and to delete chats, which marks the cached chat as deleted.
 */
package ru.lordanix.fragment.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBGroupChatManager;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.content.QBContent;
import com.quickblox.content.model.QBFile;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.model.QBUser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.lordanix.R;
import ru.lordanix.activity.main.ChatActivity;
import ru.lordanix.activity.main.MainActivity;
import ru.lordanix.activity.main.SelectContactActivity;
import ru.lordanix.activity.main.SelectMultipleContactsActivity;
import ru.lordanix.adapter.ChatListAdapter;
import ru.lordanix.cache.ChatCache;
import ru.lordanix.cache.UserCache;
import ru.lordanix.fragment.AbsFragment;
import ru.lordanix.model.Chat;
import ru.lordanix.model.ChatMessage;
import ru.lordanix.model.User;
import ru.lordanix.qb.ChatService;
import ru.lordanix.qb.QBGetChatList;
import ru.lordanix.rest.RestClient;
import ru.lordanix.rest.service.responses.UserResponse;

public class ChatListFragment extends AbsFragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, ChatListAdapter.ChatListAdapterListener {
    private static final String TAG = ChatListFragment.class.getSimpleName();

    @Bind(R.id.list_view)
    ListView listView;
    @Bind(R.id.swipe_container)
    SwipeRefreshLayout swipeRefreshLayout;

    private ChatListAdapter adapter;
    private ProgressDialog progressDialog;
    /**
     * True only while a QBGetChatList task runs, so resume, pull-to-refresh, login and broadcasts
     * cannot start a second fetch at the same time.
     */
    private AtomicBoolean isRunningQBTask = new AtomicBoolean(false);
    /**
     * Keyed by quickbloxId; records users whose profile has already been asked for, so each one is
     * requested at most once until a fresh list clears it.
     */
    private SparseBooleanArray avatarRequested = new SparseBooleanArray();

    public static ChatListFragment newInstance() {
        return new ChatListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chats_list, container, false);
        // Must run before the lines below, since listView and swipeRefreshLayout stay null until
        // ButterKnife assigns them.
        ButterKnife.bind(this, view);

        listView.setOnItemClickListener(this);

        swipeRefreshLayout.setOnRefreshListener(this);

        initNavBar(view);
        setNavBarCaption(R.string.fragment_chat_list_nav_bar);
        setNavBarLeftButtonIcon(R.drawable.nav_bar_icon_chat_create);
        setNavBarRightButtonIcon(R.drawable.nav_bar_icon_chat_create2);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cached chats are shown at once; the fetch then replaces the adapter when the server
        // answers, provided the user is logged in.
        loadChats();
        getChatListFromQB();
        IntentFilter intentFilter = new IntentFilter("qb_message");
        intentFilter.addAction("qb_new_chat");
        // Registered here and unregistered in onPause, so broadcasts are handled only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageFromQB, intentFilter);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageFromQB);
        super.onPause();
    }

    @Override
    protected void onNavBarRightButtonClick() {
        SelectContactActivity.startActivity(this, false);
    }

    @Override
    protected void onNavBarLeftButtonClick() {
        Intent intent = new Intent(getActivity(), SelectMultipleContactsActivity.class);
        startActivityForResult(intent, SelectMultipleContactsActivity.REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch requires RESULT_OK and non-null extras; results with any other request code
        // are passed to super.
        if (requestCode == SelectContactActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                User user = extras.getParcelable(SelectContactActivity.PARAM_USER);
                createChatWithUser(user);
            }
        } else if (requestCode == SelectMultipleContactsActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                String topic = extras.getString(SelectMultipleContactsActivity.PARAM_TOPIC);
                String imageFileName = extras.getString(SelectMultipleContactsActivity.PARAM_IMAGE);
                int[] userIds = extras.getIntArray(SelectMultipleContactsActivity.PARAM_USERS_LIST);
                // With an image, the upload runs first and createGroupChat is called from its
                // callback with the uploaded file's public URL; without one, the group gets no
                // photo.
                if (imageFileName != null) {
                    uploadDialogImage(topic, imageFileName, userIds);
                } else {
                    createGroupChat(topic, null, userIds);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private BroadcastReceiver messageFromQB = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A "qb_message" broadcast carries the ChatMessage under the "message" extra; it is
            // ignored while the message or the adapter is null.
            if (intent.getAction().equals("qb_message")) {
                ChatMessage message = intent.getParcelableExtra("message");
                if (message != null && adapter != null) {
                    adapter.updateMessage(message);
                    // The badge total is recomputed from all of the adapter's items after the row
                    // is updated.
                    updateUnreadCount(adapter.getItems());
                }
            } else if (intent.getAction().equals("qb_new_chat")) {
                getChatListFromQB();
            }
        }
    };

    /**
     * A fetch attempted while logged out only stops the spinner, so the list is fetched again once
     * login completes.
     */
    @Override
    protected void onLoggedInQB() {
        getChatListFromQB();
    }

    private void showProgressDialog() {
        // At most one dialog exists; calling this while one is shown does nothing, and
        // hideProgressDialog clears the field so the next call creates a fresh one. It is not
        // cancelable, so it stays up until a callback hides it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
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
     * Builds a new adapter over the cached list; skipped when the fragment has no activity.
     */
    private void loadChats() {
        FragmentActivity context = getActivity();
        if (context != null) {
            List<Chat> data = ChatCache.getInstance().getChatList();
            adapter = new ChatListAdapter(context, data);
            adapter.setListener(this);
            listView.setAdapter(adapter);
        }
    }

    private void getChatListFromQB() {
        // Quick exit only; the compareAndSet below is what ensures that two callers racing here
        // cannot both start a task.
        if (isRunningQBTask.get()) {
            return;
        }
        if (ChatService.getInstance().isLoggedIn()) {
            if (isRunningQBTask.compareAndSet(false, true)) {
                QBGetChatList task = new QBGetChatList(getActivity()) {
                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // The flag is reset before anything else, so a later refresh can start
                        // even when the fragment has been detached and the rest is skipped.
                        isRunningQBTask.set(false);
                        FragmentActivity context = getActivity();
                        if (context != null) {
                            if (swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                            List<Chat> data = this.getChats();
                            // A null list means the fetch failed: a toast is shown and the current
                            // adapter stays. An empty list is a success and clears the rows.
                            if (data == null) {
                                Toast.makeText(getActivity(), R.string.qb_get_chats_failed, Toast.LENGTH_SHORT).show();
                            } else {
                                // Cleared so the rows of the new adapter can request avatars
                                // again.
                                avatarRequested.clear();
                                adapter = new ChatListAdapter(context, data);
                                adapter.setListener(ChatListFragment.this);
                                listView.setAdapter(adapter);
                                updateUnreadCount(data);
                            }
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                };
                task.execute();
            }
        } else {
            // While logged out no fetch runs; the pull-to-refresh spinner is simply stopped so the
            // gesture ends at once.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    private void updateUnreadCount(List<Chat> data) {
        // Sums unreadMessageCount over all chats, for example 2, 0 and 5 give 7; a null or empty
        // list gives 0, and that 0 is still sent so the badge can reset.
        int unreadCount = 0;
        if (data != null && !data.isEmpty()) {
            for (Chat chat : data) {
                unreadCount += chat.unreadMessageCount;
            }
        }
        Context context = getActivity();
        // Only a MainActivity host receives the count; any other host gets nothing.
        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;
            activity.updateUnreadMessageCount(unreadCount);
        }
    }

    private void createChatWithUser(User user) {
        List<Chat> chatList = ChatCache.getInstance().getChatList();
        // Scans the cached chats for one whose qbloxUserId matches the user; the first match is
        // opened and no new dialog is created.
        for (Chat chat : chatList) {
            if (chat.qbloxUserId == user.quickbloxId) {
                openChat(chat);
                return;
            }
        }

        QBPrivateChatManager privateChatManager = QBChatService.getInstance().getPrivateChatManager();
        // When the private chat manager is null, the method returns without showing a dialog or a
        // message.
        if (privateChatManager != null) {
            showProgressDialog();
            privateChatManager.createDialog(user.quickbloxId, new QBEntityCallbackImpl<QBDialog>() {
                @Override
                public void onSuccess(QBDialog dialog, Bundle bundle) {
                    hideProgressDialog();
                    QBUser currentUser = ChatService.getInstance().getCurrentUser(getActivity());
                    // saveDialog stores the new dialog in ChatCache and returns the Chat that is
                    // then opened.
                    Chat newChat = ChatCache.getInstance().saveDialog(dialog, currentUser);
                    openChat(newChat);
                }

                @Override
                public void onError(List<String> errors) {
                    hideProgressDialog();
                    Toast.makeText(getActivity(), TextUtils.join(",", errors), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void createGroupChat(final String topic, final String imageFileName, final int[] userIds) {
        // When called from the upload callback, the dialog is already showing, so this call does
        // nothing and the callbacks below hide it.
        showProgressDialog();

        // Create chat dialog
        ArrayList<Integer> occupantIdsList = new ArrayList<>();

        // Copies the ids into a list for setOccupantsIds; userIds must not be null here.
        for (int userQBloxId : userIds) {
            occupantIdsList.add(userQBloxId);
        }

        QBDialog dialog = new QBDialog();
        dialog.setName(topic);
        dialog.setType(QBDialogType.GROUP);
        // imageFileName here holds the uploaded image's URL, not a local path; the photo is set
        // only when one was given.
        if (imageFileName != null) {
            dialog.setPhoto(imageFileName);
        }

        dialog.setOccupantsIds(occupantIdsList);

        QBGroupChatManager groupChatManager = QBChatService.getInstance().getGroupChatManager();
        groupChatManager.createDialog(dialog, new QBEntityCallbackImpl<QBDialog>() {
            @Override
            public void onSuccess(QBDialog dialog, Bundle args) {
                hideProgressDialog();
                QBUser currentUser = ChatService.getInstance().getCurrentUser(getActivity());
                Chat newChat = ChatCache.getInstance().saveDialog(dialog, currentUser);
                openChat(newChat);
            }

            @Override
            public void onError(List<String> errors) {
                hideProgressDialog();
                Toast.makeText(getActivity(), "Failed to create group chat: " + TextUtils.join(",", errors), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void openChat(Chat chat) {
        ChatActivity.startActivity(getActivity(), chat);
    }

    private void uploadDialogImage(final String topic, String imageFileName, final int[] userIds) {
        showProgressDialog();
        // On success the progress dialog stays up and createGroupChat takes over hiding it; on
        // error it is hidden here and no group is created.
        QBContent.uploadFileTask(new File(imageFileName), false, null, new QBEntityCallbackImpl<QBFile>() {
            @Override
            public void onSuccess(QBFile qbFile, Bundle bundle) {
                createGroupChat(topic, qbFile.getPublicUrl(), userIds);
            }

            @Override
            public void onError(List<String> strings) {
                hideProgressDialog();
                Toast.makeText(getActivity(), "Failed to create group chat: " + TextUtils.join(",", strings), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // adapter and the ListView's adapter are always assigned together, so position maps to the
        // row that was tapped.
        Chat chat = adapter.getItem(position);
        openChat(chat);
    }

    @Override
    public void onRefresh() {
        // If a fetch is already running, this returns without doing anything, and the running
        // task's onPostExecute stops the spinner.
        getChatListFromQB();
    }

    @Override
    public void onUserAvatarRequested(final User user) {
        // An id of 0 is treated as a user without a chat account, so no request is made.
        if (user == null || user.quickbloxId == 0) {
            return;
        }
        // The id is marked before the request is sent, so a user whose request fails is not
        // retried until a fresh chat list clears the array.
        if (!avatarRequested.get(user.quickbloxId, false)) {
            avatarRequested.put(user.quickbloxId, true);
            RestClient.getApiService().getUserByQBId(user.quickbloxId, new Callback<UserResponse>() {
                @Override
                public void success(UserResponse userResponse, Response response) {
                    // Nothing changes when isFinished() reports true or the response has no avatar
                    // id, even if other fields differ.
                    if (!isFinished() && !TextUtils.isEmpty(userResponse.avatarId)) {
                        // Re-reads the cached user by id instead of changing the passed object,
                        // copies the profile fields onto it, saves it, and then tells the adapter
                        // to redraw that user's rows.
                        User reloadedUser = UserCache.getInstance().getQBloxUser(user.quickbloxId);
                        if (reloadedUser != null) {
                            reloadedUser.avatarId = userResponse.avatarId;
                            reloadedUser.translateLocale = userResponse.translateLocale;
                            reloadedUser.status = userResponse.status;
                            reloadedUser.lastRequestAt = userResponse.lastRequestAt;
                            reloadedUser.isAdmin = userResponse.isAdmin;
                            reloadedUser.userName = userResponse.userName;
                            UserCache.getInstance().updateUser(reloadedUser);
                            adapter.userUpdated(reloadedUser);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }

    @Override
    public void onDeleteChat(final Chat chat) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.warning);
        alert.setMessage(R.string.fragment_chat_list_are_you_sure);
        alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Deletion is soft: the cached chat is reloaded by id, flagged isDeleted, saved
                // back, and its row is removed from the adapter; nothing here contacts the server.
                Chat reloadedChat = ChatCache.getInstance().getChat(chat.id);
                reloadedChat.isDeleted = true;
                ChatCache.getInstance().updateChat(reloadedChat);
                adapter.deleteChat(chat.id);
            }
        });
        // "No" only closes the dialog and leaves the chat unchanged.
        alert.setNegativeButton(R.string.no, null);
        alert.show();
    }
}
