/*
 * Shows the users from a given list that are flagged favourite, as swipeable rows.
 * setFavouriteItems builds a sorted copy of those users, and getView fills each row with name,
 * status and avatar. As in the chat list, the openedSwipeLayout field holds the row swiped open.
 * Taps on the info icon or on the revealed delete label go to an optional OnUserInfoListener.
 * updateData and removeItem change the list and refresh the view.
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
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.lordanix.R;
import ru.lordanix.adapter.utils.CircleTransform;
import ru.lordanix.model.User;

public class FavouriteUsersAdapter extends BaseAdapter {

    /**
     * fromItemView stores the holder under the view_holder tag so getView can reuse it when a row
     * view is reused.
     */
    public static final class ViewHolder {
        @Bind(R.id.user_name)
        public TextView userName;
        @Bind(R.id.user_status)
        public TextView userStatus;
        @Bind(R.id.user_image)
        public ImageView userImage;
        @Bind(R.id.user_info)
        public ImageView userInfo;
        @Bind(R.id.delete_user_text)
        public TextView deleteText;

        public static ViewHolder fromItemView(View from) {
            ViewHolder viewHolder = new ViewHolder();
            ButterKnife.bind(viewHolder, from);
            from.setTag(R.id.view_holder, viewHolder);
            return viewHolder;
        }
    }

    public interface OnUserInfoListener {
        void onUserInfoClicked(User user);
        void onDeleteUser(User user);
    }

    private List<User> items;
    private Context context;
    private LayoutInflater inflater;
    private OnUserInfoListener listener;
    /**
     * The row swiped open right now, or null. Every row's swipe listener reads and writes it.
     */
    private SwipeLayout openedSwipeLayout;

    /**
     * setFavouriteItems also calls notifyDataSetChanged, which here runs before anything can be
     * observing the adapter.
     */
    public FavouriteUsersAdapter(Context context, List<User> users) {
        this.context = context;
        setFavouriteItems(users);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public User getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the users' own ids rather than positions, so each id stays with its user through
        // re-sorting.
        return items.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder = null;

        if (view == null) {
            view = inflater.inflate(R.layout.fragment_favourites_list_item, parent, false);
            viewHolder = ViewHolder.fromItemView(view);

            ((SwipeLayout) view).setShowMode(SwipeLayout.ShowMode.PullOut);
            ((SwipeLayout) view).addDrag(SwipeLayout.DragEdge.Right, viewHolder.deleteText);
            ((SwipeLayout) view).addSwipeListener(new SwipeLayout.SwipeListener() {
                @Override
                public void onStartOpen(SwipeLayout swipeLayout) {
                    // A row that starts to open closes the row that was open before it.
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
            // A reused row still holds the holder stored when it was inflated.
            viewHolder = (ViewHolder) view.getTag(R.id.view_holder);

            // A reused row is closed so the next user does not inherit a visible delete label.
            if (((SwipeLayout) view).getOpenStatus() != SwipeLayout.Status.Close) {
                ((SwipeLayout) view).close(true);
            }
        }

        // This view now shows another user, so it stops counting as the open row.
        if (view == openedSwipeLayout) {
            openedSwipeLayout = null;
        }

        final User user = items.get(position);
        viewHolder.userName.setText(user.userName);
        viewHolder.userStatus.setText(user.status);

        // With no avatar id, any pending load into the reused ImageView is cancelled so it cannot
        // replace the default picture.
        if (TextUtils.isEmpty(user.avatarId)) {
            Picasso.with(context).cancelRequest(viewHolder.userImage);
            viewHolder.userImage.setImageResource(R.drawable.fragment_chats_default_user_avatar);
        } else {
            Picasso.with(context).load("http://images.example/" + user.avatarId).fit().centerCrop()
                    .placeholder(R.drawable.fragment_chats_default_user_avatar)
                    .transform(new CircleTransform()).into(viewHolder.userImage);
        }

        // Listeners are set again on every bind, so taps act on the user now shown, who is
        // captured in the final local.
        viewHolder.userInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUserInfoClicked(user);
                }
            }
        });

        viewHolder.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeleteUser(user);
                }
            }
        });

        return view;
    }

    public void setListener(OnUserInfoListener listener) {
        this.listener = listener;
    }

    public void updateData(List<User> users) {
        setFavouriteItems(users);
        notifyDataSetChanged();
    }

    /**
     * Removes by User equality. A user not in the list leaves it unchanged, but the view still
     * refreshes.
     */
    public void removeItem(User user) {
        items.remove(user);
        notifyDataSetChanged();
    }

    /**
     * Builds a new list rather than clearing the old one and keeps only favourites; for example,
     * three users with one favourite yield one row. Null or empty input gives an empty list, so
     * getCount returns 0. The kept users are sorted by User's own ordering.
     */
    private void setFavouriteItems(List<User> users) {
        items = new ArrayList<>();

        if (users != null && !users.isEmpty()) {
            for (User user : users) {
                if (user.isFavourite) {
                    items.add(user);
                }
            }
        }

        Collections.sort(items);
        notifyDataSetChanged();
    }
}
