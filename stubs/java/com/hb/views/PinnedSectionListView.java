// Stand-in for com.hb.views.PinnedSectionListView (pinned-section-listview): a ListView that keeps the current section's header row pinned at its top.
package com.hb.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedSectionListView extends ListView {
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private final int touchSlop;
    private View pinnedView;
    private int pinnedPosition = -1;
    private int pinnedTop;
    private MotionEvent pinnedDown;

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private boolean isPinned(ListAdapter adapter, int position) {
        return ((PinnedSectionListAdapter) adapter).isItemViewTypePinned(adapter.getItemViewType(position));
    }

    /** Finds the header of the section at the top, binds and measures it, and lets the next header push it up. */
    private void updatePinned() {
        ListAdapter adapter = getAdapter();
        int first = getFirstVisiblePosition(), section = -1;
        if (adapter instanceof PinnedSectionListAdapter && getChildCount() > 0) {
            for (int p = Math.min(first, adapter.getCount() - 1); p >= 0 && section < 0; p--) {
                section = isPinned(adapter, p) ? p : -1;
            }
        }
        if (section < 0) {
            pinnedView = null;
            pinnedPosition = -1;
            return;
        }
        if (section != pinnedPosition || pinnedView == null) {
            pinnedView = adapter.getView(section, pinnedView, this);
            pinnedPosition = section;
            ViewGroup.LayoutParams params = pinnedView.getLayoutParams();
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int heightSpec = params != null && params.height > 0
                    ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
            pinnedView.layout(0, 0, width, pinnedView.getMeasuredHeight());
        }
        pinnedTop = 0;
        for (int i = 1; i < getChildCount(); i++) {
            if (isPinned(adapter, first + i)) {
                pinnedTop = Math.min(0, getChildAt(i).getTop() - getPaddingTop() - pinnedView.getHeight());
                break;
            }
        }
    }

    @Override
    protected void handleDataChanged() {
        super.handleDataChanged();
        pinnedPosition = -1;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        updatePinned();
        if (pinnedView != null) {
            int saved = canvas.save();
            canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedTop);
            // Only the header itself is drawn. The library also draws a shadow below the pinned
            // header unless setShadowVisible(false) is called.
            pinnedView.draw(canvas);
            canvas.restoreToCount(saved);
        }
    }

    /** A tap on the pinned header is its row's item click; a scroll that starts there scrolls the list. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float y = event.getY() - getPaddingTop() - pinnedTop;
        if (action == MotionEvent.ACTION_DOWN && pinnedView != null && y >= 0 && y < pinnedView.getHeight()) {
            pinnedDown = MotionEvent.obtain(event);
            return true;
        }
        if (pinnedDown != null) {
            if (action == MotionEvent.ACTION_MOVE && Math.abs(event.getY() - pinnedDown.getY()) <= touchSlop) {
                return true;
            }
            MotionEvent down = pinnedDown;
            pinnedDown = null;
            if (action == MotionEvent.ACTION_UP && pinnedView != null) {
                performItemClick(pinnedView, pinnedPosition, getAdapter().getItemId(pinnedPosition));
            }
            if (action == MotionEvent.ACTION_MOVE) {
                super.dispatchTouchEvent(down);
            }
            down.recycle();
            if (action != MotionEvent.ACTION_MOVE) {
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
