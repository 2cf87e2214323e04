/*
 * Lists the user's favourite contacts and opens a chat with the one tapped, reusing a cached chat
 * when one already exists for that user. Favourites are read from the user cache and pushed into
 * the adapter when contacts are synced. Adding one goes through a contact picker started for a
 * result, and removing one clears its flag in the cache and drops it from the adapter. Opening a
 * new chat needs a live private chat manager and shows a blocking progress dialog until the
 * creation call returns.
 */
package ru.lordanix.fragment.favourites;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.model.QBUser;

import java.util.List;

import ru.lordanix.R;
import ru.lordanix.activity.main.ChatActivity;
import ru.lordanix.activity.main.ContactDetailsActivity;
import ru.lordanix.activity.main.SelectContactActivity;
import ru.lordanix.adapter.FavouriteUsersAdapter;
import ru.lordanix.cache.ChatCache;
import ru.lordanix.cache.UserCache;
import ru.lordanix.fragment.AbsContactsFragment;
import ru.lordanix.model.Chat;
import ru.lordanix.model.User;
import ru.lordanix.qb.ChatService;

public class FavoritesFragment extends AbsContactsFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = FavoritesFragment.class.getSimpleName();

    public static FavoritesFragment newInstance() {
        return new FavoritesFragment();
    }

    @Bind(R.id.list_view)
    ListView listView;

    private FavouriteUsersAdapter adapter;
    /**
     * Shown only while a new chat is being created; both creation callbacks dismiss and clear it.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites, container, false);
        ButterKnife.bind(this, view);

        initNavBar(view);
        setNavBarCaption(R.string.fragment_favourites_nav_bar);
        setNavBarRightButtonIcon(R.drawable.nav_bar_icon_plus);

        return view;
    }

    /**
     * Does nothing until both the bound list view and the adapter exist, which onViewCreated
     * ensures before its own call. The adapter listener is re-created on every call, replacing the
     * previous one.
     */
    @Override
    protected void onContactsSynced() {
        if (listView != null && adapter != null) {
            List<User> users = UserCache.getInstance().getUserList();
            adapter.updateData(users);

            adapter.setListener(new FavouriteUsersAdapter.OnUserInfoListener() {
                @Override
                public void onUserInfoClicked(User user) {
                    ContactDetailsActivity.startActivity(getActivity(), user);
                }

                @Override
                public void onDeleteUser(User user) {
                    // Clears the favourite flag and writes the user back to the cache, then
                    // removes only that row from the adapter instead of reloading the whole list.
                    user.isFavourite = false;
                    UserCache.getInstance().updateUser(user);
                    adapter.removeItem(user);
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Starts with null data; onContactsSynced fills it from the cache before the adapter is
        // attached to the list.
        adapter = new FavouriteUsersAdapter(getActivity(), null);
        onContactsSynced();

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onNavBarRightButtonClick() {
        SelectContactActivity.startActivityForFavourites(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the contact picker is handled here; every other result
        // goes to the base class.
        if (requestCode == SelectContactActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // A result without a user is ignored; otherwise the user is marked favourite, saved,
            // and the whole list is reloaded from the cache.
            User user = data.getParcelableExtra("user");
            if (user != null) {
                user.isFavourite = true;
                UserCache.getInstance().updateUser(user);
                List<User> users = UserCache.getInstance().getUserList();
                adapter.updateData(users);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        User user = adapter.getItem(position);
        if (user != null) {
            createChatWithUser(user);
        }
    }

    private void createChatWithUser(User user) {
        // Reuses an existing chat whose QuickBlox user id equals the tapped user's; the first
        // match wins and no network call is made.
        List<Chat> chats = ChatCache.getInstance().getChatList();
        if (chats != null) {
            for (Chat chat : chats) {
                if (chat.qbloxUserId == user.quickbloxId) {
                    openChat(chat);
                    return;
                }
            }
        }

        QBPrivateChatManager privateChatManager = QBChatService.getInstance().getPrivateChatManager();
        if (privateChatManager == null) {
            // chat service not connected
            Toast.makeText(getActivity(), R.string.fragment_favourites_not_connected, Toast.LENGTH_SHORT).show();
        } else {
            // The non-cancelable progress dialog blocks input until one of the two creation
            // callbacks below dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.fragment_chat_list_creating_chat));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            privateChatManager.createDialog(user.quickbloxId, new QBEntityCallbackImpl<QBDialog>() {
                @Override
                public void onSuccess(QBDialog result, Bundle params) {
                    // The created dialog is saved to the chat cache together with the current
                    // user, and the Chat returned by the cache is the one opened.
                    progressDialog.dismiss(); progressDialog = null;
                    QBUser currentUser = ChatService.getInstance().getCurrentUser(getActivity());
                    Chat newChat = ChatCache.getInstance().saveDialog(result, currentUser);
                    openChat(newChat);
                }

                @Override
                public void onError(List<String> errors) {
                    progressDialog.dismiss(); progressDialog = null;
                    Toast.makeText(getActivity(), R.string.fragment_favourites_failed_to_create_chat, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void openChat(Chat chat) {
        ChatActivity.startActivity(getActivity(), chat);
    }

}
