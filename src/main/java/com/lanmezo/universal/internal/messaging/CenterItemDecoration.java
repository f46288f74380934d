/*
 * Centers each list item horizontally by giving it equal left and right offsets. It measures the
 * child itself, at most the parent's width and unbounded in height, using the child's own layout
 * params, then splits the spare padded width in half.
 */
package com.lanmezo.universal.internal.messaging;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class CenterItemDecoration extends RecyclerView.ItemDecoration
{
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        super.getItemOffsets(outRect, view, parent, state);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int horizontalMargin = parent.getPaddingLeft() + parent.getPaddingRight();
        int verticalMargin = parent.getPaddingTop() + parent.getPaddingBottom();

        widthSpec = ViewGroup.getChildMeasureSpec(widthSpec, horizontalMargin, view.getLayoutParams().width);
        heightSpec = ViewGroup.getChildMeasureSpec(heightSpec, verticalMargin, view.getLayoutParams().height);

        view.measure(widthSpec, heightSpec);
        int parentWidth = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        int childWidth = view.getMeasuredWidth();
        // Integer division: a padded width of 401 and a child of 300 give 50 on each side, and the
        // leftover pixel is not assigned.
        int margin = (parentWidth - childWidth) / 2;
        outRect.set(margin, 0, margin, 0);
    }

}
