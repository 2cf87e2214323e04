/*
 * Base for list adapters that grow page by page. While showLoadingLayout is on, an extra loading
 * row sits at the top or the bottom of the list, and drawing that row asks the listener for the
 * next page. addPageData appends a page and clears the request guard so the next draw of the
 * loading row can ask again. An empty or null page removes the loading row instead. Subclasses
 * draw only item rows, with positions already shifted past the loading row.
 */
package ru.lordanix.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.lordanix.R;

public abstract class AbsPagingAdapter<T> extends BaseAdapter {

	protected LayoutInflater inflater;
	protected List<T> items;
	protected Context context;

	protected boolean showLoadingLayout;
	/**
	 * This guard ensures that repeated draws of the loading row while a page is in flight call
	 * onLoadPage only once. Only a non-empty page resets it.
	 */
	private boolean requestedNextPage;
	private boolean showLoadingAtTop;
	private OnPageLoadListener pageLoadListener;

	public AbsPagingAdapter(@NonNull final Context context, List<T> items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	public void shouldShowPageLoading(final boolean shouldShow) {
		showLoadingLayout = shouldShow;
	}

	public void setShowLoadingAtTop(final boolean showLoadingAtTop) {
		this.showLoadingAtTop = showLoadingAtTop;
	}

	public void setPageLoadListener(final OnPageLoadListener pageLoadListener) {
		this.pageLoadListener = pageLoadListener;
	}

	/**
	 * Null or empty data means the end of the data: the loading row is hidden and
	 * requestedNextPage stays set.
	 */
	public void addPageData(final List<T> data) {
		if (data != null && !data.isEmpty()) { // data available
			requestedNextPage = false;
			if (items == null) {
				items = new ArrayList<>();
			}
			items.addAll(data);
		} else { // no more data
			showLoadingLayout = false;

		}
		notifyDataSetChanged();
	}

	@Override public int getViewTypeCount() {
		return 2;
	}
	
	/**
	 * At the top, row 0 is the loading row. At the bottom, it is row items.size(), so 20 items put
	 * it at row 20. Without the loading row, every row is an item.
	 */
	@Override public int getItemViewType(final int position) {
		return showLoadingLayout ? showLoadingAtTop
				? position == 0 ? CellViewType.VIEW_TYPE_LOADING_LAYOUT.getValue()
				: CellViewType.VIEW_TYPE_ITEM.getValue()
				: position == (items == null ? 0 : items.size()) ? CellViewType.VIEW_TYPE_LOADING_LAYOUT.getValue()
				: CellViewType.VIEW_TYPE_ITEM.getValue()
				: CellViewType.VIEW_TYPE_ITEM.getValue();
	}

	@Override public int getCount() {
		// The loading row counts as one extra row, even when there are no items yet.
		return (items == null ? (showLoadingLayout ? 1 : 0) : items.size() + (showLoadingLayout ? 1 : 0));
	}

	/**
	 * The loading row returns null. With loading at the top, positions shift by one, so position 3
	 * reads items.get(2).
	 */
	@Override public T getItem(final int position) {
		T result = null;

		if (showLoadingLayout) {
			if (showLoadingAtTop) {
				if(position != 0) {
					result = items.get(position-1);
				}
			} else {
				if (position != (items == null ? 0 : items.size())) {
					result = items.get(position);
				}
			}
		} else {
			result = items.get(position);
		}

		return result;
	}

	@Override public long getItemId(final int position) {
		return position;
	}

	/**
	 * Declared final so that loading-row detection and the position shift stay in one place.
	 * getItemView receives an index into items.
	 */
	@Override public final View getView(final int position, final View convertView, final ViewGroup parent) {
		int adjustedPosition = position;

		if (showLoadingLayout) {
			if (showLoadingAtTop) {
				if (adjustedPosition == 0) {
					return getLoadingView(convertView, parent);
				}
			} else {
				if (adjustedPosition == (items == null ? 0 : items.size())) {
					return getLoadingView(convertView, parent);
				}
			}

			if (showLoadingAtTop) {
				adjustedPosition--;
			}
		}

		return getItemView(adjustedPosition, convertView, parent);
	}

	protected abstract View getItemView(int position, View convertView, ViewGroup parent);

	/**
	 * The next page is requested as a side effect of drawing this row, that is, when it comes into
	 * view. A reused convertView is returned as it is, because its view type matches.
	 */
	protected View getLoadingView(final View convertView, final ViewGroup parent) {
		if (pageLoadListener != null && !requestedNextPage) {
			requestedNextPage = true;
			pageLoadListener.onLoadPage();
		}

		return convertView == null
				? inflater.inflate(R.layout.abs_paging_adapter_loading_view, parent, false)
				: convertView;
	}

	/**
	 * While loading is shown, the loading row is disabled so it cannot be clicked. Every row is
	 * enabled otherwise.
	 */
	@Override public boolean isEnabled(final int position) {
		return !showLoadingLayout || getItemViewType(position) == CellViewType.VIEW_TYPE_ITEM.getValue();
	}

	/**
	 * The values serve as view type numbers and must stay below the 2 returned by
	 * getViewTypeCount.
	 */
	protected enum CellViewType {
		VIEW_TYPE_ITEM(0),
		VIEW_TYPE_LOADING_LAYOUT(1);

		private int value;

		CellViewType(final int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public interface OnPageLoadListener {
		void onLoadPage();
	}

}
