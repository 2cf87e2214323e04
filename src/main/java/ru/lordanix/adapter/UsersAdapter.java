/*
 * Turns a list of users into a contact list grouped under one-character headers, optionally
 * preceded by a row showing the user's own phone number. buildGroups filters users by the mode
 * flags and filter text, groups them by the first character of the name or phone, and sorts the
 * groups and their members. When showMyNumber is set, each position-based override answers
 * position 0 itself and hands position - 1 to the base class. A set of selected user ids supports
 * multiple-selection mode.
 */
package ru.lordanix.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.lordanix.R;
import ru.lordanix.adapter.utils.CircleTransform;
import ru.lordanix.model.User;
import ru.lordanix.utils.Prefs;

public class UsersAdapter extends AbsGroupedAdapter<User>{

	public UsersAdapter(Context context, List<User> items, boolean showExistingOnly, boolean showMyNumber) {
		super(context,items);

		showOnlyExisting = showExistingOnly;
		this.showMyNumber = showMyNumber;

		// The own number is read from preferences only when its row will be shown; otherwise
		// userPhone stays null.
		if(showMyNumber)
			userPhone = Prefs.with(context).getUser().getPhone();
	}

	@Override
	protected int getItemViewTypeCount() {
		return 2;
	}

	@Override
	public int getCount() {
		// The own-number row adds one position in front of everything the base adapter counts.
		if(showMyNumber)
			return super.getCount()+ 1;
		else
			return super.getCount();
	}

	@Override
	public int getItemViewType(int position) {
	    if(showMyNumber)
	    {
            // Position 0 gets the USER1 type because getMyPhoneView inflates the same layout as a
            // non-existing user row, so recycled views of either kind fit.
            if(position == 0)
                return CellViewType.VIEW_TYPE_USER1.getValue();
            else
                return super.getItemViewType(position - 1);
        }
		return super.getItemViewType(position);
	}

	@Override
	public User getItem(int position) {
		if(showMyNumber)
		{
			// The own-number row has no User behind it, so callers receive null at position 0.
			if(position == 0)
				return null;
			else
				return super.getItem(position-1);
		}
		else
			return super.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		if(showMyNumber)
		{
			if(position == 0)
				return 0;
			else
				return super.getItemId(position-1);
		}
		else
			return super.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(showMyNumber)
		{
			// A null group makes getItemView route to getMyPhoneView.
			if(position == 0)
				return getItemView(null,0,convertView, parent);
			else
				return super.getView(position-1, convertView, parent);
		}
		else
			return super.getView(position, convertView, parent);	
	}
	
	@Override
	protected int getViewTypeForItem(Group<User> group, int itemPosition) {
		User user = group.items.get(itemPosition);

		// The same isExist test picks the layout in getItemView, so a view recycled for a given
		// type always comes from the matching layout.
		if(user.isExist)
			return CellViewType.VIEW_TYPE_ITEM.getValue();
		else
			return CellViewType.VIEW_TYPE_USER1.getValue();
	}

	@Override
	protected void buildGroups(List<User> items) {
		if(items == null || items.isEmpty())
			return;

		// setFilter lowercases filterText and the names are lowercased here, so matching ignores
		// case; a null or empty filter keeps every user.
		boolean filtered = !TextUtils.isEmpty(filterText);

		HashMap<String, Group<User>> groupMap = new HashMap<String, Group<User>>();
		String groupNameLetter;

		for(User user : items) {
			// Only users with isInContactList set are considered. The checks below drop
			// non-existing users when showOnlyExisting, favourites mode or multiple-select mode is
			// on, drop users already marked favourite in favourites mode, and always drop admins.
			if(user.isInContactList) {
			    if(showOnlyExisting) {
			        if(!user.isExist) {
			            continue;
                    }
                }
                if(isFavourites) {
                    if(!user.isExist || user.isFavourite)
                        continue;
                }
                else if(isMultipleSelect) {
                    if(!user.isExist)
                        continue;
                }

                if(user.isAdmin) {
                    continue;
                }

                if(!TextUtils.isEmpty(user.userName)) {
                    if (filtered) {
                        if (!user.userName.toLowerCase().contains(filterText)) {
                            continue;
                        }
                    }
                    // The key is case-sensitive, so "anna" and "Anna" end up in separate groups.
                    groupNameLetter = user.userName.substring(0, 1);
                }
                else {
                    // Users with no name are matched and grouped by phone number, which must be
                    // non-empty here because charAt(0) is read.
                    if(filtered) {
                        if(!user.phoneNumber.toLowerCase().contains(filterText)) {
                            continue;
                        }
                    }
                    // A leading '+' is skipped, so "+79..." is filed under "7" and "89..." under
                    // "8".
                    if(user.phoneNumber.charAt(0) != '+')
                        groupNameLetter = user.phoneNumber.substring(0, 1);
                    else
                        groupNameLetter = user.phoneNumber.substring(1, 2);
                }

				// groupMap finds the group for a key, while groups keeps the same objects in a
				// list for sorting and positional access.
				Group<User> group = groupMap.get(groupNameLetter);
				
				if(group == null){
					group = new Group<User>(groupNameLetter);
					groups.add(group);
					groupMap.put(groupNameLetter, group);
				}
				
				group.items.add(user);
			}
		}
		
		// groups is only ever appended to, so a rebuild must clear it first, as setFilter does;
		// otherwise a second group with the same key would be created.
		Collections.sort(groups, new Group.GroupComparator());

		for(Group<User> group : groups) {
			Collections.sort(group.items);
		}
	}

	@Override
	protected View getHeaderView(Group<User> group, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// A recycled header view carries its holder in the view_holder tag set by fromHeaderView.
		if(convertView == null) {
			convertView = layoutInflater.inflate(R.layout.fragment_contacts_list_header_item, parent, false);
			holder = ViewHolder.fromHeaderView(convertView);
		}
		else {
			holder = (ViewHolder)convertView.getTag(R.id.view_holder);
		}
		
		holder.title.setText(group.caption);
		
		return convertView;
	}
	
	@Override
	protected View getItemView(Group<User> group, int itemPosition, View convertView, ViewGroup parent) {
		if(group == null) {
			return getMyPhoneView(convertView, parent);
		}

		ViewHolder holder;
		User user = group.items.get(itemPosition);
		
		if(convertView == null) {
			// Existing users get the layout with status and avatar, and others get the layout used
			// for a bare name or phone.
			convertView = layoutInflater.inflate(user.isExist ? R.layout.fragment_contacts_list_item2 : R.layout.fragment_contacts_list_item1, parent, false);
			holder = ViewHolder.fromItemView(convertView);
		}
		else {
			holder = (ViewHolder)convertView.getTag(R.id.view_holder);
		}
			
		if(user.isExist) {
			holder.userName.setText(user.userName);
			holder.userStatus.setText(user.status);

            // With no avatar id the default drawable is set directly. Otherwise Picasso loads the
            // avatar cropped into a circle and shows the default while loading and on error.
            if(TextUtils.isEmpty(user.avatarId)) {
                holder.userImage.setImageResource(R.drawable.fragment_chats_default_user_avatar);
            }
            else {
                Picasso.with(context).load("http://avatars.example/" + user.avatarId)
                    .transform(new CircleTransform())
                    .fit().centerCrop()
                    .placeholder(R.drawable.fragment_chats_default_user_avatar)
                    .error(R.drawable.fragment_chats_default_user_avatar)
                    .into(holder.userImage);
            }

		}
		else {
			holder.userName.setText(TextUtils.isEmpty(user.userName) ? user.phoneNumber : user.userName);
		}
		
		// The selector is shown only in multiple-select mode, and its image depends on whether the
		// user's quickbloxId is in selectedUsers.
		if(isMultipleSelect) {
			holder.selector.setVisibility(View.VISIBLE);
			holder.selector.setImageResource(selectedUsers.contains(user.quickbloxId) ?
			R.drawable.contact_selected : R.drawable.contact_normal);
		}

		// The divider is hidden under the last row of each group; with three members, only index 2
		// has no divider.
		holder.divider.setVisibility(itemPosition == group.items.size()-1 ? View.GONE : View.VISIBLE);
		
		return convertView;
	}

	private View getMyPhoneView(View convertView, ViewGroup parent) {
		ViewHolder holder;

		if(convertView == null) {
			convertView = layoutInflater.inflate(R.layout.fragment_contacts_list_item1, parent, false);
			holder = ViewHolder.fromItemView(convertView);
		}
		else {
			holder = (ViewHolder)convertView.getTag(R.id.view_holder);
		}

		// The row shows the localized label followed by the stored number, and its divider is
		// always hidden.
		holder.userName.setText(context.getResources().getString(R.string.fragment_contacts_your_phone) + " " + userPhone);
		holder.divider.setVisibility(View.GONE);

		return convertView;
	}

	/**
	 * Rebuilds the groups from the full item list under the new filter and refreshes the list;
	 * filter must not be null because it is lowercased.
	 */
	public void setFilter(String filter) {
		filterText = filter.toLowerCase();

		groups.clear();

		buildGroups(items);

		notifyDataSetChanged();
	}

	/**
	 * This setter and setIsFavourites only store flags. buildGroups reads them on its next run,
	 * for example from setFilter, and getItemView reads isMultipleSelect every time a row is
	 * drawn.
	 */
	public void setMultipleSelect(boolean multiSelect) {
		isMultipleSelect = multiSelect;
	}
	
	public void setIsFavourites(boolean favourites) {
		isFavourites = favourites;
	}
	
	/**
	 * Toggles the user's id in the selection and returns true if the user is now selected, false
	 * if the id was removed.
	 */
	public boolean setSelectedContact(User user) {
		boolean isSelected = true;
		
		if(selectedUsers.contains(user.quickbloxId)) {
			isSelected = false;
			selectedUsers.remove(user.quickbloxId);
		}
		else {
			selectedUsers.add(user.quickbloxId);
		}

		return isSelected;
	}
	
	/**
	 * Updates only a row that is on screen. Child indexes count from the first visible position,
	 * so with first visible 10, position 12 is child 2. Off-screen rows take their state from
	 * selectedUsers when next drawn.
	 */
	public void  updateSelectedView(ListView lv, int position, boolean select) {
		int childFirst = lv.getFirstVisiblePosition();
		int childLast = lv.getLastVisiblePosition();
		
		if(position >= childFirst && position <= childLast) {
			View view = lv.getChildAt(position-childFirst);
			ViewHolder holder = (ViewHolder)view.getTag(R.id.view_holder);
			holder.selector.setImageResource(select ? R.drawable.contact_selected : R.drawable.contact_normal);
		}
	}
	
	public Set<Integer> getSelectedUsers() {
		// Returns the adapter's own set, so changes made through it change the selection.
		return selectedUsers;
	}
	
	public int getSelectedContactCount() {
		return selectedUsers.size();
	}
	
	public final static class ViewHolder {
		@Nullable @Bind(R.id.header_text)		public TextView title;
		@Nullable @Bind(R.id.user_name)         public TextView userName;
		@Nullable @Bind(R.id.user_status)       public TextView userStatus;
		@Nullable @Bind(R.id.user_image)        public ImageView userImage;
		@Nullable @Bind(R.id.contact_selector)	public ImageView selector;
		@Nullable @Bind(R.id.divider)		    public View	divider;
		
		public static ViewHolder fromItemView(View view) {
			ViewHolder holder = new ViewHolder();
			ButterKnife.bind(holder, view);
			view.setTag(R.id.view_holder, holder);
			
			return holder;
		}

		public static ViewHolder fromHeaderView(View view) {
			ViewHolder holder = new ViewHolder();
			ButterKnife.bind(holder, view);
			view.setTag(R.id.view_holder, holder);

			return holder;
		}
	}

    private boolean showOnlyExisting;
	private boolean showMyNumber;
	private String userPhone;
	/**
	 * Holds the quickbloxId values of the selected users.
	 */
	private Set<Integer> selectedUsers = new HashSet<>();
	private boolean isMultipleSelect;
	private boolean isFavourites;
	/**
	 * Lowercased filter text; it stays null until setFilter is first called.
	 */
	private String filterText;
}
