/*
 * Lays out two children in a row: the second child is measured first against the full width, the
 * first gets the width left over, and the row is as tall as the taller child. onLayout puts the
 * first child at its margins in the top-left and the second directly to its right, picking its
 * vertical place from its gravity. Both methods read children 0 and 1.
 */
package ru.lordanix.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class ExtLayout extends FrameLayout {

    public ExtLayout(Context context) {
        super(context);
    }

    public ExtLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ExtLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        // Measuring is done only for exactly two children.
        if (count == 2) {
            int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

            View view1 = getChildAt(0);
            View view2 = getChildAt(1);

            int maxHeight, maxWidth, childState;
            maxHeight = childState = 0;

            measureChildWithMargins(view2, MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST), 0, heightMeasureSpec, LayoutParams.WRAP_CONTENT);
            LayoutParams lp2 = (LayoutParams) view2.getLayoutParams();

            maxHeight = view2.getMeasuredHeight() + lp2.topMargin + lp2.bottomMargin;

            maxWidth = view2.getMeasuredWidth() + lp2.leftMargin + lp2.rightMargin;
            childState = combineMeasuredStates(childState, view2.getMeasuredState());

            // The first child gets what the second left. Example: parent 400, second child 120
            // wide with 10 of margins leaves the first at most 270.
            measureChildWithMargins(view1, MeasureSpec.makeMeasureSpec(parentWidth - maxWidth, MeasureSpec.AT_MOST), 0, heightMeasureSpec, 0);
            LayoutParams lp1 = (LayoutParams) view1.getLayoutParams();

            int height1 = view1.getMeasuredHeight() + lp1.topMargin + lp1.bottomMargin;

            if (height1 > maxHeight) maxHeight = height1;

            childState = combineMeasuredStates(childState, view1.getMeasuredState());

            // Merged child states let a too-small flag from either child reach the parent.
            setMeasuredDimension(widthMeasureSpec, resolveSizeAndState(maxHeight, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
        }
    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View view1 = getChildAt(0);
        View view2 = getChildAt(1);

        LayoutParams lp1 = (LayoutParams) view1.getLayoutParams();
        int left1 = lp1.leftMargin;
        int top1 = lp1.topMargin;
        view1.layout(left1, top1, left1 + view1.getMeasuredWidth(), top1 + view1.getMeasuredHeight());

        // Includes both margins of the first child, so the second starts after that right margin
        // plus its own left margin.
        int width1 = lp1.leftMargin + lp1.rightMargin + view1.getMeasuredWidth();
        LayoutParams lp2 = (LayoutParams) view2.getLayoutParams();
        int height2 = lp2.topMargin + lp2.bottomMargin + view2.getMeasuredHeight();
        int gravity = lp2.gravity;
        // -1 is FrameLayout's unspecified gravity. With BOTTOM gravity the second child is
        // centred, or put at the top when it fills the height; otherwise it sits at the bottom.
        // Example: parent 100, height2 60 gives top 20 when centred and 40 otherwise.
        if (gravity != -1 && (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            int parentHeight = getMeasuredHeight();
            if (height2 == parentHeight) {
                view2.layout(lp2.leftMargin + width1, 0, lp2.leftMargin + width1 + view2.getMeasuredWidth(), height2);
            } else {
                int delta = (parentHeight - height2) / 2;
                view2.layout(lp2.leftMargin + width1, delta, lp2.leftMargin + width1 + view2.getMeasuredWidth(), height2 + delta);
            }
        } else {
            int parentHeight = getMeasuredHeight();
            int delta = parentHeight - height2;
            view2.layout(lp2.leftMargin + width1, delta, lp2.leftMargin + width1 + view2.getMeasuredWidth(), delta + height2);
        }
    }

}
