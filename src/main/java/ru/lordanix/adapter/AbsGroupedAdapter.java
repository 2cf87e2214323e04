/*
 * Base for list adapters that show items split into captioned groups with pinned section headers.
 * Subclasses fill groups in buildGroups and draw header and item rows; this class maps flat list
 * positions onto them. Each non-empty group takes one header row plus one row per item. Groups
 * whose items list is null or empty produce no rows at all. buildGroups runs from the constructor
 * and again whenever updateData receives a different list.
 */
package ru.lordanix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.hb.views.PinnedSectionListView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public abstract class AbsGroupedAdapter<T> extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
	protected final Context context;
	protected final LayoutInflater layoutInflater;
	protected final List<Group<T>> groups;
	protected List<T> items;


	public AbsGroupedAdapter(final Context context, final List<T> items) {
		this.context = context;
		this.layoutInflater = LayoutInflater.from(context);
		this.groups = new ArrayList<>();
		this.items = items;

		// Because this runs inside the base constructor, fields that a subclass sets in its own
		// constructor are not yet assigned when buildGroups executes.
		buildGroups(items);
	}

	protected int getItemViewTypeCount() {
		return 1;
	}

	protected int getViewTypeForItem(final Group<T> group, final int position) {
		return CellViewType.VIEW_TYPE_ITEM.getValue();
	}


	/**
	 * Replace adapter data. If item list is a new one, rebuild groups.
	 *
	 * @param items
	 */
	public void updateData(final List<T> items) {
		// The lists are compared by reference. Passing the same list after changing its contents
		// neither rebuilds the groups nor notifies the view.
		if (this.items != items) {
			this.items = items;
			groups.clear();
			buildGroups(items);
			notifyDataSetChanged();
		}
	}

	public List<T> getItems() {
		return items;
	}


	protected abstract void buildGroups(List<T> items);


	@Override public boolean isItemViewTypePinned(final int viewType) {
		return viewType == CellViewType.VIEW_TYPE_HEADER.getValue();
	}

	/**
	 * Walks the groups, subtracting each non-empty group's size plus one for its header. With
	 * groups of 2 and 3 items, row 0 is a header, rows 1–2 are items, row 3 is a header and rows
	 * 4–6 are items. Position 5 drops to 2 after the first group, which is within 3, so it is item
	 * index 1 of the second group. Positions past the end fall back to the header type.
	 */
	@Override public int getItemViewType(final int position) {
		int pos = position;
		for (Group<T> group : groups) {
			if (group.items == null || group.items.isEmpty()) {
				continue;
			}

			if (pos == 0) {
				return CellViewType.VIEW_TYPE_HEADER.getValue();
			}

			if (pos <= group.items.size()) {
				// When the subclass declares a single item type, getViewTypeForItem is never
				// consulted.
				return getViewTypeCount() == 1
						? CellViewType.VIEW_TYPE_ITEM.getValue()
						: getViewTypeForItem(group, pos - 1);
			}
			pos -= (group.items.size() + 1);
		}

		return CellViewType.VIEW_TYPE_HEADER.getValue();
	}

	/**
	 * Adds the header type to the subclass's item types. Item type values must therefore lie
	 * between 1 and getItemViewTypeCount().
	 */
	@Override public final int getViewTypeCount() {
		return getItemViewTypeCount() + 1;
	}

	@Override public int getCount() {
		int result;

		if (groups.isEmpty()) {
			result = 0;
		} else {
			result = 0;
			for (Group<T> group : groups) {
				if (group.items != null && !group.items.isEmpty()) {
					result += (group.items.size() + 1);
				}
			}
		}

		return result;
	}


	/**
	 * Uses the same walk as getItemViewType. Header rows and out-of-range positions return null.
	 */
	@Override public T getItem(final int position) {
		T result = null;

		int pos = position;
		for (Group<T> group : groups) {
			if (group.items == null || group.items.isEmpty()) {
				continue;
			}

			if (pos == 0) {
				break;
			}

			if (pos <= group.items.size()) {
				result = group.items.get(pos - 1);
				break;
			}
			pos -= (group.items.size() + 1);
		}

		return result;
	}


	/**
	 * Uses the row position as the id, so ids shift whenever groups change.
	 */
	@Override public long getItemId(final int position) {
		return position;
	}


	/**
	 * A position past the last row matches no group and returns null.
	 */
	@Override public View getView(final int position, final View convertView, final ViewGroup parent) {
		View result = null;

		int pos = position;
		for (Group<T> group : groups) {
			if (group.items == null || group.items.isEmpty()) {
				continue;
			}

			if (pos == 0) {
				result = getHeaderView(group, convertView, parent);
				break;
			}

			if (pos <= group.items.size()) {
				result = getItemView(group, pos - 1, convertView, parent);
				break;
			}
			pos -= (group.items.size() + 1);
		}

		return result;
	}

	protected abstract View getHeaderView(Group<T> group, View convertView, ViewGroup parent);

	protected abstract View getItemView(Group<T> group, int position, View convertView, ViewGroup parent);


	protected static final class Group<T> {
		public String caption;
		public List<T> items;

		public Group(final String caption) {
			this.caption = caption;
			this.items = new ArrayList<>();
		}

		/**
		 * Orders groups by caption using a case-sensitive String.compareTo. A null caption on the
		 * left-hand group throws a NullPointerException.
		 */
		public static final class GroupComparator implements Comparator<Group<? extends Object>> {
			@Override public int compare(final Group<? extends Object> lhs, final Group<? extends Object> rhs) {
				return lhs.caption.compareTo(rhs.caption);
			}
		}
	}

	/**
	 * The values double as the adapter's view type numbers. isItemViewTypePinned depends on the
	 * header being the only pinned type.
	 */
	public enum CellViewType {
		VIEW_TYPE_HEADER(0),
		VIEW_TYPE_ITEM(1),
		VIEW_TYPE_USER1(2),
		VIEW_TYPE_USER2(3),
		VIEW_TYPE_USER3(4);

		private int value;

		CellViewType(final int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
