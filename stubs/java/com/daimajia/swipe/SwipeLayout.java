// Stand-in for com.daimajia.swipe.SwipeLayout (AndroidSwipeLayout): a horizontal drag or open()/close() slides the surface (last child) to reveal the bottom view.
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {
    /**
     * Only PullOut and the Right edge exist here, with a single bottom view. The library also has
     * LayDown and the Left, Top and Bottom edges, and setShowMode stores the mode there.
     */
    public enum ShowMode { PullOut }

    public enum DragEdge { Right }

    public enum Status { Middle, Open, Close }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private final int minFling;
    private View bottomView;
    private int offset;
    private int downOffset;
    private float downX;
    private float downY;
    private boolean dragging;
    private VelocityTracker velocity;
    private ValueAnimator animator;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFling = configuration.getScaledMinimumFlingVelocity();
    }

    /** The bottom view is pulled out beside the surface, the only mode. */
    public void setShowMode(ShowMode mode) {
    }

    /** The child becomes the view revealed at the right edge (added as first child if it is not one yet). */
    public void addDrag(DragEdge edge, View child) {
        bottomView = child;
        if (child.getParent() != this) {
            addView(child, 0);
        }
        requestLayout();
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    public Status getOpenStatus() {
        if (offset == 0) {
            return Status.Close;
        }
        return Math.abs(offset) >= reach() ? Status.Open : Status.Middle;
    }

    public void open() {
        slideTo(-reach(), true);
    }

    public void close() {
        close(true);
    }

    public void close(boolean smooth) {
        slideTo(0, smooth);
    }

    private int reach() {
        return bottomView == null ? 0 : bottomView.getMeasuredWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        place();
    }

    private void place() {
        View surface = getChildAt(getChildCount() - 1);
        if (bottomView == null || surface == null || surface == bottomView) {
            return;
        }
        int top = getPaddingTop(), left = getPaddingLeft() + offset;
        surface.layout(left, top, left + surface.getMeasuredWidth(), top + surface.getMeasuredHeight());
        bottomView.layout(surface.getRight(), top, surface.getRight() + bottomView.getMeasuredWidth(), top + bottomView.getMeasuredHeight());
    }

    /** Moves the surface, clamped between closed and open, and tells the listeners. */
    private void moveTo(int target) {
        int max = reach();
        target = Math.max(-max, Math.min(0, target));
        if (target == offset) {
            return;
        }
        Status before = getOpenStatus();
        offset = target;
        place();
        invalidate();
        Status now = getOpenStatus();
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            if (before == Status.Close) {
                listener.onStartOpen(this);
            } else if (before == Status.Open) {
                listener.onStartClose(this);
            }
            listener.onUpdate(this, offset, 0);
            if (now == Status.Open) {
                listener.onOpen(this);
            } else if (now == Status.Close) {
                listener.onClose(this);
            }
        }
    }

    private void slideTo(int target, boolean smooth) {
        if (animator != null) {
            animator.cancel();
        }
        if (!smooth || offset == target) {
            moveTo(target);
            return;
        }
        animator = ValueAnimator.ofInt(offset, target).setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveTo((Integer) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    private void down(MotionEvent event) {
        if (animator != null) {
            animator.cancel();
        }
        downX = event.getX();
        downY = event.getY();
        downOffset = offset;
        dragging = false;
    }

    /** A move past the touch slop that is more horizontal than vertical starts a drag. */
    private boolean startsDrag(MotionEvent event) {
        float dx = event.getX() - downX, dy = event.getY() - downY;
        if (!dragging && bottomView != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;
            downX = event.getX();
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            down(event);
            return false;
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && startsDrag(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocity == null) {
            velocity = VelocityTracker.obtain();
        }
        velocity.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (startsDrag(event)) {
                    moveTo(downOffset + (int) (event.getX() - downX));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocity.computeCurrentVelocity(1000);
                    release(velocity.getXVelocity(), velocity.getYVelocity());
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    tap();
                }
                dragging = false;
                velocity.recycle();
                velocity = null;
                break;
        }
        return true;
    }

    private void release(float xvel, float yvel) {
        for (SwipeListener listener : new ArrayList<>(listeners)) {
            listener.onHandRelease(this, xvel, yvel);
        }
        // A slow release opens only when the surface has moved past half the bottom view's width:
        // with a width of 120 and an offset of -70, 140 > 120 opens. The library instead uses its
        // will-open percentages, 0.25 from closed and 0.75 from open.
        boolean open = Math.abs(xvel) > minFling ? xvel < 0 : Math.abs(offset) * 2 > reach();
        if (open) {
            open();
        } else {
            close();
        }
    }

    /** A tap closes an open layout; on a closed one it is the list row's click. */
    private void tap() {
        if (getOpenStatus() != Status.Close) {
            close();
            return;
        }
        ViewParent parent = getParent();
        if (parent instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(this);
            if (position != AdapterView.INVALID_POSITION) {
                list.performItemClick(this, position, list.getItemIdAtPosition(position));
            }
        } else {
            performClick();
        }
    }
}
