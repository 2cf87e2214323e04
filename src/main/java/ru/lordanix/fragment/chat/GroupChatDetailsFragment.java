/*
 * Shows a group chat's details: its name, avatar, participant count and member list, with actions
 * to clear its messages or leave it. newInstance puts the Chat into the arguments, onCreate reads
 * it back, and onCreateView uses it, so the fragment has to be created through newInstance. The
 * list adapter and the item click handler share one indexing rule: row 0 is the current user and
 * row n is participants[n - 1]. Leaving the chat marks the cached chat deleted and returns to
 * MainActivity.
 */
package ru.lordanix.fragment.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBGroupChatManager;
import com.quickblox.users.model.QBUser;
import com.squareup.picasso.Picasso;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

import ru.lordanix.R;
import ru.lordanix.activity.main.ContactDetailsActivity;
import ru.lordanix.activity.main.MainActivity;
import ru.lordanix.adapter.utils.CircleTransform;
import ru.lordanix.cache.ChatCache;
import ru.lordanix.cache.UserCache;
import ru.lordanix.fragment.AbsFragment;
import ru.lordanix.model.Chat;
import ru.lordanix.model.User;
import ru.lordanix.utils.Prefs;

public class GroupChatDetailsFragment extends AbsFragment {

    /**
     * Passing the chat as a Parcelable argument lets Android rebuild the fragment with the same
     * chat when it recreates it.
     */
    public static GroupChatDetailsFragment newInstance(Chat chat) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(PARAM_CHAT, chat);

        GroupChatDetailsFragment fragment = new GroupChatDetailsFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    private static final String PARAM_CHAT = "chat";

    /**
     * Stays null if the fragment has no arguments, but onCreateView dereferences it without a
     * check.
     */
    private Chat chat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            chat = arguments.getParcelable(PARAM_CHAT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_chat_details, container, false);
        ButterKnife.bind(this, view);
        initNavBar(view);

        setNavBarCaption(R.string.fragment_group_chat_details_nav_bar);
        setNavBarLeftButtonIcon(R.drawable.nav_bar_icon_back);

        TextView chatNameText = ButterKnife.findById(view, R.id.chat_name);
        chatNameText.setText(chat.chatName);

        ImageView chatAvatarImage = ButterKnife.findById(view, R.id.chat_avatar);
        // An empty or null photo URL shows the default avatar. Otherwise Picasso loads the image,
        // crops it to a circle and scales it to fill the view.
        if (TextUtils.isEmpty(chat.chatPhoto)) {
            chatAvatarImage.setImageResource(R.drawable.fragment_chats_default_user_avatar);
        } else {
            Picasso.with(getActivity())
                    .load(chat.chatPhoto)
                    .transform(new CircleTransform())
                    .fit()
                    .centerCrop()
                    .into(chatAvatarImage);
        }

        TextView mediaFilesCountText = ButterKnife.findById(view, R.id.media_files_count);
        // Always shows the no-files text; no media count is computed here.
        mediaFilesCountText.setText(R.string.fragment_group_chat_details_no_files);

        // Participants plus the current user
        TextView participantsText = ButterKnife.findById(view, R.id.participants_count);
        // The participants list does not include the current user, so 3 participants display as 4.
        participantsText.setText(String.format(getString(R.string.fragment_group_chat_details_participants),
                chat.participants.size() + 1));

        FragmentActivity activity = getActivity();
        ListView listView = ButterKnife.findById(view, R.id.list_view);
        // The adapter adds the current user as row 0 ahead of the participants.
        listView.setAdapter(new UsersAdapter(activity, chat, Prefs.with(activity).getUser()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // First row is the current user
                if (position > 0) {
                    // Position 2 maps to participants[1], the same offset the adapter uses when it
                    // draws that row.
                    User user = UserCache.getInstance().getQBloxUser(chat.participants.get(position - 1).qbloxUserId);
                    ContactDetailsActivity.startActivity(getActivity(), user);
                }
            }
        });

        return view;
    }

    @Override
    protected void onNavBarLeftButtonClick() {
        // Back closes the whole hosting activity, not just this fragment.
        getActivity().finish();
    }

    @OnClick(R.id.text_clear_chat)
    public void onClearChatClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.fragment_contact_details_are_you_sure);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears this chat's messages from the local ChatCache by chat id.
                ChatCache.getInstance().deleteChatMessages(chat.id);
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    @OnClick(R.id.text_leave_chat)
    public void onLeaveChatClicked() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.fragment_chat_list_are_you_sure);
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                QBGroupChatManager groupChatManager = QBChatService.getInstance().getGroupChatManager();
                // With no group chat manager the server-side leave is skipped, but the chat is
                // still marked deleted locally below.
                if (groupChatManager != null) {
                    try {
                        // Leaves the XMPP room identified by the chat's room JID. Errors are only
                        // printed, and the local deletion still runs.
                        groupChatManager.createGroupChat(chat.roomJid).leave();
                    } catch (XMPPException | SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                }
                // Reads the stored chat again so the update writes the cache's current copy
                // instead of the one from the fragment arguments.
                Chat reloadedChat = ChatCache.getInstance().getChat(chat.id);
                reloadedChat.isDeleted = true;
                ChatCache.getInstance().updateChat(reloadedChat);

                // back to the chat list, closing the chat screen of the left chat
                Intent intent = new Intent(getActivity(), MainActivity.class);
                // CLEAR_TOP closes the activities above an existing MainActivity, including the
                // chat screen. SINGLE_TOP hands the intent to that instance instead of creating a
                // new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.no, null);
        builder.show();
    }

    @OnClick(R.id.chat_name_arrow)
    public void onChatNameClicked() {}

    /**
     * Lists the current user followed by every chat participant, building each row from UserCache.
     */
    public static class UsersAdapter extends BaseAdapter {

        private Chat chat;
        private User meUser;
        private Context context;
        private LayoutInflater inflater;

         /**
          * Row 0 is built from a new User that has only the localized "me" label as its name.
          */
         public UsersAdapter(Context context, Chat chat, QBUser meUser) {
             this.context = context;
             inflater = LayoutInflater.from(context);
             this.chat = chat;

             this.meUser = new User();
             this.meUser.userName = context.getString(R.string.fragment_group_chat_details_me);
         }

        @Override
        public int getCount() {
            // The extra row holds the current user.
            return chat.participants.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            ViewHolder holder;
            // A newly inflated row gets a holder stored in its tag, and a recycled row gets its
            // holder back from that tag.
            if (view == null) {
                view = inflater.inflate(R.layout.fragment_group_chat_details_list_item, parent, false);
                holder = ViewHolder.from(view);
            } else {
                holder = (ViewHolder)view.getTag(R.id.view_holder);
            }

            // First row is the current user, the rest are chat participants
            User user;
            if (position == 0) {
                user = meUser;
            } else {
                // The participant's profile is looked up in UserCache every time the row is drawn.
                user = UserCache.getInstance().getQBloxUser(chat.participants.get(position - 1).qbloxUserId);
            }

            holder.userName.setText(user.userName);

            // Without an avatar id the row shows the default image. Otherwise the image is loaded
            // from the media host by id and cropped to a circle.
            if (TextUtils.isEmpty(user.avatarId)) {
                holder.userImage.setImageResource(R.drawable.fragment_chats_default_user_avatar);
            } else {
                Picasso.with(context)
                        .load("http://media.example/" + user.avatarId)
                        .transform(new CircleTransform())
                        .fit()
                        .centerCrop()
                        .into(holder.userImage);
            }

            holder.userStatus.setText(user.status);

            return view;
        }

        /**
         * Holds the row's image, name and status views so recycled rows skip findViewById.
         */
        public static class ViewHolder {

            @Bind(R.id.user_image)
            public ImageView userImage;

            @Bind(R.id.user_name)
            public TextView userName;

            @Bind(R.id.user_status)
            public TextView userStatus;

            /**
             * Binds the fields through ButterKnife and saves the holder under the R.id.view_holder
             * tag key, which getView reads back when it recycles the row.
             */
            public static ViewHolder from(View view) {
                ViewHolder holder = new ViewHolder();
                ButterKnife.bind(holder, view);
                view.setTag(R.id.view_holder, holder);
                return holder;
            }
        }
    }
}
