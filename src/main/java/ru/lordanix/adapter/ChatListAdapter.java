/*
 * Backs an AdapterView with chat rows. The constructor filters and sorts the chats, getView
 * inflates or reuses a swipeable row and fills it from the chat and the cached user, and the
 * update methods change the list and then call notifyDataSetChanged. Each row can be swiped from
 * its right edge to reveal a delete label. The shared openedSwipeLayout field lets a row that
 * starts to open close the one open before it. Delete taps and missing avatars are passed to an
 * optional ChatListAdapterListener rather than handled here.
 */
package ru.lordanix.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.daimajia.swipe.SwipeLayout;
import com.quickblox.chat.model.QBDialogType;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ru.lordanix.R;
import ru.lordanix.adapter.utils.CircleTransform;
import ru.lordanix.cache.UserCache;
import ru.lordanix.model.Chat;
import ru.lordanix.model.ChatMessage;
import ru.lordanix.model.User;
import ru.lordanix.utils.DateUtils;

public class ChatListAdapter extends BaseAdapter {

    /**
     * The row currently swiped open, or null. Every row's swipe listener reads and writes it, and
     * getView clears it when that row view is reused.
     */
    private SwipeLayout openedSwipeLayout;

    /**
     * Caches a row's child views. from binds them and stores the holder under the view_holder tag,
     * so a reused row can fetch it in getView without new lookups.
     */
    public static class ViewHolder {
        @Bind(R.id.user_image)
        ImageView userImage;
        @Bind(R.id.user_name)
        TextView userName;
        @Bind(R.id.chat_last_message)
        TextView lastMessage;
        @Bind(R.id.chat_date)
        TextView date;
        @Bind(R.id.unread_messages)
        TextView unreadCount;
        @Bind(R.id.delete_chat_text)
        TextView deleteText;

        public static ViewHolder from(View view) {
            ViewHolder holder = new ViewHolder();
            ButterKnife.bind(holder, view);
            view.setTag(R.id.view_holder, holder);
            return holder;
        }
    }

    /**
     * Both callbacks are optional; the adapter checks for a null listener before each call.
     */
    public interface ChatListAdapterListener {
        void onDeleteChat(Chat chat);
        void onUserAvatarRequested(User user);
    }

    private LayoutInflater layoutInflater;
    private List<Chat> chats;
    private Context context;
    private ChatListAdapterListener listener;

    /**
     * Keeps only chats that are not deleted and, for private dialogs, already have a last message.
     * Group and other types are kept even when empty; for example, a private chat with a null
     * lastMessage is dropped, but a group chat with one is kept. The result is a separate list
     * sorted by Chat's own ordering, so adding or removing items in the caller's list does not
     * affect it, although the Chat objects are shared.
     */
    public ChatListAdapter(Context context, List<Chat> chats) {
        layoutInflater = LayoutInflater.from(context);
        this.chats = new ArrayList<>();

        if (chats != null) {
            for (Chat chat : chats) {
                if (!chat.isDeleted) {
                    if (chat.lastMessage != null || chat.chatType != QBDialogType.PRIVATE.getCode()) {
                        this.chats.add(chat);
                    }
                }
            }
        }

        Collections.sort(this.chats);
        this.context = context;
    }

    @Override
    public int getCount() {
        return chats == null ? 0 : chats.size();
    }

    @Override
    public Chat getItem(int position) {
        return chats.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids change after re-sorting or deletion.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final Chat chat = chats.get(position);

        ViewHolder viewHolder = null;
        // Holder and swipe setup happen only for a freshly inflated row. A reused row keeps the
        // listener attached when it was created.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.fragment_chats_list_item, parent, false);
            viewHolder = ViewHolder.from(view);
            ((SwipeLayout) view).setShowMode(SwipeLayout.ShowMode.PullOut);
            ((SwipeLayout) view).addDrag(SwipeLayout.DragEdge.Right, viewHolder.deleteText);
            ((SwipeLayout) view).addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout swipeLayout) {
                    // Opening this row closes whichever other row was open, so at most one delete
                    // label shows at a time.
                    if (openedSwipeLayout != null && openedSwipeLayout != swipeLayout) {
                        openedSwipeLayout.close();
                        openedSwipeLayout = null;
                    }
                }

                @Override
                public void onOpen(SwipeLayout swipeLayout) {
                    openedSwipeLayout = swipeLayout;
                }

                @Override
                public void onStartClose(SwipeLayout swipeLayout) {
                    // The shared reference is cleared only when the closing row is the tracked
                    // one, so closing some other row does not lose track of the open one.
                    if (openedSwipeLayout == swipeLayout) {
                        openedSwipeLayout = null;
                    }
                }

                @Override
                public void onClose(SwipeLayout swipeLayout) {

                }

                @Override
                public void onUpdate(SwipeLayout swipeLayout, int i, int i1) {

                }

                @Override
                public void onHandRelease(SwipeLayout swipeLayout, float v, float v1) {

                }
            });
        } else {
            viewHolder = (ViewHolder) view.getTag(R.id.view_holder);

            // A reused row may still be swiped open from the chat it showed before. It is closed
            // so the new chat does not appear with its delete label visible.
            if (((SwipeLayout) view).getOpenStatus() != SwipeLayout.Status.Close) {
                ((SwipeLayout) view).close(true);
            }
        }

        // This view now shows a different chat, so it must stop counting as the open row;
        // otherwise the next swipe on another row would close it.
        if (view == openedSwipeLayout) {
            openedSwipeLayout = null;
        }

        // Private chats take their name and avatar from the user cache by qbloxUserId. Group chats
        // use the chat's own name and photo.
        if (chat.chatType == QBDialogType.PRIVATE.getCode()) {
            User user = UserCache.getInstance().getQBloxUser(chat.qbloxUserId);
            if (user != null) {
                // Picasso loads the avatar with a circular crop and uses the default avatar both
                // as placeholder and on error.
                if (!TextUtils.isEmpty(user.avatarId)) {
                    Picasso.with(context).load("http://images.example/" + user.avatarId).placeholder(R.drawable.fragment_chats_default_user_avatar)
                            .transform(new CircleTransform()).error(R.drawable.fragment_chats_default_user_avatar).fit().centerCrop().into(viewHolder.userImage);
                } else {
                    // With no avatar id, any pending Picasso load into this reused ImageView is
                    // cancelled so it cannot overwrite the default image. The listener is then
                    // asked for the avatar, which happens on every bind of such a row.
                    Picasso.with(context).cancelRequest(viewHolder.userImage);
                    viewHolder.userImage.setImageResource(R.drawable.fragment_chats_default_user_avatar);
                    if (listener != null) {
                        listener.onUserAvatarRequested(user);
                    }
                }

                // Only contacts and admins are shown by user name, with the phone number as
                // fallback when the name is empty. Every other user shows the phone number.
                if (user.isInContactList || user.isAdmin) {
                    if (!TextUtils.isEmpty(user.userName)) {
                        viewHolder.userName.setText(user.userName);
                    } else {
                        viewHolder.userName.setText(user.phoneNumber);
                    }
                } else {
                    viewHolder.userName.setText(user.phoneNumber);
                }
            } else {
                // The user is not in the cache yet, so the row shows the default avatar and the
                // literal name "Unknown".
                Picasso.with(context).cancelRequest(viewHolder.userImage);
                viewHolder.userImage.setImageResource(R.drawable.fragment_chats_default_user_avatar);
                viewHolder.userName.setText("Unknown");
            }
        } else if (chat.chatType == QBDialogType.GROUP.getCode()) {
            if (!TextUtils.isEmpty(chat.chatPhoto)) {
                Picasso.with(context).load(chat.chatPhoto).placeholder(R.drawable.fragment_chats_default_user_avatar)
                        .transform(new CircleTransform()).fit().centerCrop().into(viewHolder.userImage);
            } else {
                Picasso.with(context).cancelRequest(viewHolder.userImage);
                viewHolder.userImage.setImageResource(R.drawable.fragment_chats_default_user_avatar);
            }
            viewHolder.userName.setText(chat.chatName);
        }

        viewHolder.lastMessage.setText(chat.lastMessage);

        viewHolder.date.setText(DateUtils.formatDate(chat.lastMessageDate));
        // The badge is hidden at zero and otherwise shows the count; for example, 3 unread
        // messages shows "3".
        if (chat.unreadMessageCount == 0) {
            viewHolder.unreadCount.setVisibility(View.GONE);
        } else {
            viewHolder.unreadCount.setVisibility(View.VISIBLE);
            viewHolder.unreadCount.setText(String.valueOf(chat.unreadMessageCount));
        }

        // A new listener is set on every bind so the delete label acts on the chat now at this
        // position, not the one the reused row showed first.
        viewHolder.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ChatListAdapter.this.listener != null) {
                    ChatListAdapter.this.listener.onDeleteChat(chat);
                }
            }
        });

        return view;
    }

    /**
     * Returns the adapter's live list. Changes made through it skip sorting and
     * notifyDataSetChanged.
     */
    public List<Chat> getItems() {
        return chats;
    }

    /**
     * Finds the first chat whose id matches the message's chat id. It sets the chat's last message
     * text and date, adds one unread, re-sorts and refreshes. A message for a chat not in the list
     * is ignored.
     */
    public void updateMessage(ChatMessage message) {
        if (chats != null && !chats.isEmpty()) {
            for (Chat chat : chats) {
                if (chat.id == message.chatId) {
                    chat.lastMessageDate = message.dateSent;
                    chat.lastMessage = message.body;
                    chat.unreadMessageCount += 1;
                    Collections.sort(chats);
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    public void setListener(ChatListAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Redraws every row, so private chats read their name and avatar from the user cache again.
     */
    public void userUpdated(User user) {
        notifyDataSetChanged();
    }

    /**
     * Removes the first chat with this id through the iterator, which avoids the
     * ConcurrentModificationException that a remove inside a for-each would cause, then refreshes.
     * An id that is not present changes nothing.
     */
    public void deleteChat(long chatId) {
        if (chats != null && !chats.isEmpty()) {
            for (Iterator<Chat> iterator = chats.iterator(); iterator.hasNext();) {
                Chat chat = iterator.next();
                if (chat.id == chatId) {
                    iterator.remove();
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }
}
