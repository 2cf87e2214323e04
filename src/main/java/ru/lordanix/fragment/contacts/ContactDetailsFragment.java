/*
 * Shows one contact's details and the actions on it. The user comes either as a User argument or
 * as a shared phone contact; onCreate matches the contact against UserCache by phone or builds a
 * placeholder marked not existing. onCreateView inflates and binds the layout, renders it through
 * initView, and, for a user with a QuickBlox id, fetches fresh profile data and renders again on
 * success. initView shows or hides sections and records foundChat and the media messages that the
 * clear-chat and media handlers read later. Messaging reuses a cached chat or creates a private
 * dialog, then either opens it or, when reached from sharing, returns it as the activity result.
 */
package ru.lordanix.fragment.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBPrivateChatManager;
import com.quickblox.chat.model.QBDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallbackImpl;
import com.quickblox.users.model.QBUser;
import com.squareup.picasso.Picasso;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.lordanix.R;
import ru.lordanix.activity.main.AddContactActivity;
import ru.lordanix.activity.main.ChatActivity;
import ru.lordanix.activity.main.ContactMediaActivity;
import ru.lordanix.adapter.utils.CircleTransform;
import ru.lordanix.cache.ChatCache;
import ru.lordanix.cache.UserCache;
import ru.lordanix.fragment.AbsFragment;
import ru.lordanix.model.Chat;
import ru.lordanix.model.ChatMessage;
import ru.lordanix.model.ShareContact;
import ru.lordanix.model.User;
import ru.lordanix.qb.ChatService;
import ru.lordanix.rest.RestClient;
import ru.lordanix.rest.service.responses.UserResponse;

public class ContactDetailsFragment extends AbsFragment {
    private static final String PARAM_USER = "user";
    private static final String PARAM_CONTACT = "contact";

    @Bind(R.id.clear_chat)
    TextView tvClearChat;

    /**
     * Set in onCreate and replaced in onActivityResult; every render method reads it, and
     * onCreateView returns no view while it is null.
     */
    private User user;
    /**
     * Attachment messages loaded by updateMediaForUser; onUserMediaClicked opens the media screen
     * only when this is non-empty.
     */
    private List<ChatMessage> messages;
    /**
     * Exists only while a createDialog request is pending; both callbacks dismiss and clear it.
     */
    private ProgressDialog progressDialog;
    /**
     * True only when the arguments held a ShareContact and no User; it switches openChat from
     * launching ChatActivity to returning the chat to the caller.
     */
    private boolean fromShare;
    /**
     * Set by updateViewForExistingUser when a private chat with this user is cached; while it is
     * null, the clear-chat handler does nothing.
     */
    private Chat foundChat;


    /**
     * Stores the user under the key onCreate checks first.
     */
    public static ContactDetailsFragment newInstance(User user) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(PARAM_USER, user);
        ContactDetailsFragment fragment = new ContactDetailsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static ContactDetailsFragment newInstance(ShareContact contact) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(PARAM_CONTACT, contact);
        ContactDetailsFragment fragment = new ContactDetailsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // With no arguments, user stays null and onCreateView produces no view.
        if (bundle != null) {
            user = bundle.getParcelable(PARAM_USER);
            // The shared contact is consulted only when no User argument is present, so a bundle
            // with both keys uses the User.
            if (user == null) {
                ShareContact contact = bundle.getParcelable(PARAM_CONTACT);
                if (contact != null) {
                    fromShare = true;
                    // A shared number that belongs to a known user shows that user's full profile
                    // instead of a placeholder.
                    user = UserCache.getInstance().findUserByPhone(contact.phoneNumber);
                    if (user == null) {
                        user = new User();
                        // isExist false makes initView hide the chat, media and status sections
                        // and show the invite option. Fields not set here keep whatever User's
                        // constructor gives them.
                        user.isExist = false;
                        user.userName = contact.userName;
                        user.phoneNumber = contact.phoneNumber;
                        user.avatarId = contact.avatarId;
                        // The plain label is turned into the int form because initView reads it
                        // back through PhoneLabel.fromInt.
                        user.phoneLabel = User.PhoneLabel.fromPlainLabel(contact.phoneLabel).getValue();
                    }
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (user == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_contact_details, container, false);

        ButterKnife.bind(this, view);

        initNavBar(view);
        setNavBarCaption(R.string.fragment_contact_details_nav_bar);
        setNavBarLeftButtonIcon(R.drawable.nav_bar_icon_back);

        // The screen is rendered right away from the data at hand (below), and this request
        // renders it again once the server answers.
        if (user.quickbloxId != 0) {
            RestClient.getApiService().getUserByQBId(user.quickbloxId, new Callback<UserResponse>() {
                @Override
                public void success(UserResponse userResponse, Response response) {
                    // The callback can arrive after the fragment has finished, when there is
                    // nothing left to update.
                    if (!isFinished()) {
                        user.status = userResponse.status;
                        // A name from the contact list wins over the server's name. Status, avatar
                        // and user id are always taken from the response.
                        if (!user.isInContactList) {
                            user.userName = userResponse.userName;
                        }
                        user.avatarId = userResponse.avatarId;
                        user.userId = userResponse.userId;

                        // Only a user with a nonzero local id is written back to the cache;
                        // otherwise the fresh data lives only in this fragment.
                        if (user.id != 0) {
                            UserCache.getInstance().updateUser(user);
                        }

                        // Uses the current view, not the one captured at inflation, and skips the
                        // render when the view is gone.
                        View view = getView();
                        if (view != null) {
                            initView(view);
                        }
                    }
                }

                // On failure the screen keeps the data it already shows.
                @Override
                public void failure(RetrofitError error) {
                }
            });
        }

        initView(view);

        return view;
    }

    /**
     * Runs again on every refresh. It only ever hides sections and never makes one visible again,
     * so a section hidden in an earlier pass stays hidden.
     */
    private void initView(@NonNull View view) {
        if (user.isAdmin) {
            view.findViewById(R.id.phone_number_container).setVisibility(View.GONE);
        }

        TextView userName = ButterKnife.findById(view, R.id.user_name);
        TextView userPhone = ButterKnife.findById(view, R.id.user_phone_number);
        TextView userPhoneType = ButterKnife.findById(view, R.id.user_phone_type);
        ImageView iv = ButterKnife.findById(view, R.id.user_avatar);

        userName.setText(user.userName);
        userPhone.setText(user.phoneNumber);
        userPhoneType.setText(User.PhoneLabel.fromInt(user.phoneLabel).getStringRes());

        // The avatar is requested only when an id is present; Picasso crops it to a circle and
        // falls back to the default avatar drawable on error.
        if (!TextUtils.isEmpty(user.avatarId)) {
            Picasso.with(getActivity())
                    .load("http://avatars.example/" + user.avatarId)
                    .transform(new CircleTransform())
                    .fit()
                    .centerCrop()
                    .error(R.drawable.fragment_chats_default_user_avatar)
                    .into(iv);
        }

        if (user.isExist) {
            updateViewForExistingUser(view);
        } else {
            view.findViewById(R.id.user_media_files_container).setVisibility(View.GONE);
            view.findViewById(R.id.icon_chat).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.status_container).setVisibility(View.GONE);
            view.findViewById(R.id.container_user_exists).setVisibility(View.GONE);
        }

        if (user.isInContactList) {
            view.findViewById(R.id.save_contact_container).setVisibility(View.GONE);
        }

        // The chat icon is also hidden for an existing user without a QuickBlox id, because
        // creating a chat needs that id.
        if (user.quickbloxId == 0) {
            view.findViewById(R.id.icon_chat).setVisibility(View.INVISIBLE);
        }

        updateMediaForUser(view);
    }

    /**
     * Shows the status, hides the not-exists block and sets the clear-chat button's state from the
     * cached message count.
     */
    private void updateViewForExistingUser(@NonNull View view) {
        TextView status = ButterKnife.findById(view, R.id.user_status);
        status.setText(user.status);

        view.findViewById(R.id.container_user_not_exists).setVisibility(View.GONE);

        int messagesCount = 0;
        List<Chat> chats = ChatCache.getInstance().getChatList();
        if (chats != null) {
            for (Chat chat: chats) {
                // Only private dialogs are matched, so a group chat with the same partner id is
                // ignored; the first match wins.
                if (chat.chatType == QBDialogType.PRIVATE.getCode() && chat.qbloxUserId == user.quickbloxId) {
                    foundChat = chat;
                    break;
                }
            }
        }

        if (foundChat != null) {
            messagesCount = ChatCache.getInstance().getMessagesCountForChat(foundChat.id);
        }

        // For example, 5 cached messages give a pink, tappable button, while 0 messages or no
        // found chat give a gray, disabled one.
        if (messagesCount != 0) {
            tvClearChat.setTextColor(getResources().getColor(R.color.default_pink));
        } else {
            tvClearChat.setTextColor(getResources().getColor(R.color.default_gray));
            tvClearChat.setEnabled(false);
        }
    }

    /**
     * Runs only for users with a QuickBlox id: 3 attachment messages show "3", and none (or a null
     * list) show the no-media text.
     */
    private void updateMediaForUser(@NonNull View view) {
        if (user.quickbloxId != 0) {
            TextView mediaCount = ButterKnife.findById(view, R.id.user_media_files_text);
            messages = ChatCache.getInstance().loadAttachmentMessagesForUser(user.quickbloxId);
            if (messages != null && !messages.isEmpty()) {
                mediaCount.setText(String.valueOf(messages.size()));
            } else {
                mediaCount.setText(R.string.fragment_contact_details_no_media);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // AddContactActivity sends the updated user back as the "user" extra, and the screen is
        // rendered again from it. Any other result goes to the superclass.
        if (requestCode == AddContactActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            user = data.getParcelableExtra("user");
            View view = getView();
            if (view != null) {
                initView(view);
                updateMediaForUser(view);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @OnClick(R.id.send_message)
    public void onSendMessageClicked() {
        createChatWithUser(user);
    }

    @OnClick(R.id.user_media_files_container)
    public void onUserMediaClicked() {
        if (messages != null && !messages.isEmpty()) {
            ContactMediaActivity.startActivity(getActivity(), user);
        }
    }

    /**
     * Asks for confirmation first. Yes deletes the found chat's messages through ChatCache and
     * grays out the button; No only closes the dialog.
     */
    @OnClick(R.id.clear_chat)
    public void onClearChatClicked() {
        if (foundChat != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.warning);
            builder.setMessage(R.string.fragment_contact_details_are_you_sure);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ChatCache.getInstance().deleteChatMessages(foundChat.id);
                    tvClearChat.setTextColor(getResources().getColor(R.color.default_gray));
                    tvClearChat.setEnabled(false);
                }
            });
            builder.setNegativeButton(R.string.no, null);
            builder.show();
        }
    }

    @OnClick(R.id.add_contact)
    public void onAddContactClicked() {
        // The fragment itself is passed, and the result comes back to onActivityResult under
        // AddContactActivity.REQUEST_CODE.
        AddContactActivity.startActivity(this, user);
    }

    @OnClick(R.id.invite_user)
    public void onInviteUserClicked() {
        // Opens an SMS composer filled in with the contact's number and the invite text.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("vnd.android-dir/mms-sms");
        intent.putExtra("address", user.phoneNumber);
        intent.putExtra("sms_body", getResources().getString(R.string.fragment_contact_details_invite_sms));
        startActivity(intent);
    }

    @OnClick(R.id.icon_phone)
    public void onPhoneIconClicked() {
        // ACTION_DIAL only fills the number into the dialer; the user places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + user.phoneNumber));
        startActivity(intent);
    }

    @OnClick(R.id.icon_chat)
    public void onChatIconClicked() {
        onSendMessageClicked();
    }

    @Override
    protected void onNavBarLeftButtonClick() {
        // Back closes the hosting activity, not just this fragment.
        getActivity().finish();
    }

    /**
     * Any cached chat whose partner id matches is reused before a new one is created. Creating one
     * needs a connected chat service.
     */
    private void createChatWithUser(User user) {
        List<Chat> chats = ChatCache.getInstance().getChatList();
        if (chats != null) {
            for (Chat chat: chats) {
                if (chat.qbloxUserId == user.quickbloxId) {
                    openChat(chat);
                    return;
                }
            }
        }

        QBPrivateChatManager privateChatManager = QBChatService.getInstance().getPrivateChatManager();
        // A null manager means the chat service is not connected, so a toast is shown and no
        // request is made.
        if (privateChatManager == null) {
            // chat service not connected
            Toast.makeText(getActivity(), R.string.fragment_favourites_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        // The progress dialog cannot be cancelled, so the screen waits until one of the callbacks
        // dismisses it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.fragment_chat_list_creating_chat));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // On success the new dialog is saved in ChatCache for the current user and opened. On
        // error the messages are joined with commas into a toast.
        privateChatManager.createDialog(user.quickbloxId, new QBEntityCallbackImpl<QBDialog>() {
            @Override
            public void onSuccess(QBDialog result, Bundle params) {
                if (isFinished()) {
                    return;
                }
                progressDialog.dismiss();
                progressDialog = null;
                QBUser currentUser = ChatService.getInstance().getCurrentUser(getActivity());
                Chat chat = ChatCache.getInstance().saveDialog(result, currentUser);
                openChat(chat);
            }

            @Override
            public void onError(List<String> errors) {
                if (isFinished()) {
                    return;
                }
                progressDialog.dismiss();
                progressDialog = null;
                Toast.makeText(getActivity(), TextUtils.join(",", errors), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * When reached from sharing, the chat goes back as the "chat" extra with RESULT_OK and the
     * activity finishes; otherwise ChatActivity is launched for it.
     */
    private void openChat(Chat chat) {
        if (fromShare) {
            Intent intent = new Intent();
            intent.putExtra("chat", chat);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        } else {
            ChatActivity.startActivity(getActivity(), chat);
        }
    }
}
