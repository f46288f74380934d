/*
 * Keeps a message list pinned to its newest item when its height changes, as when a soft keyboard
 * opens or closes. After the first sizing, it scrolls to the last item if the view shrank or if
 * the last item was already visible.
 */
package com.lanmezo.universal.internal.messaging;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class BottomLockedRecyclerView extends RecyclerView
{
    public BottomLockedRecyclerView(Context context)
    {
        super(context);
    }

    public BottomLockedRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public BottomLockedRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH)
    {
        super.onSizeChanged(w, h, oldW, oldH);
        if (oldW <= 0 && oldH <= 0)
        {
            // Initial sizing, nothing to keep in place
            return;
        }
        RecyclerView.Adapter adapter = getAdapter();
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        if (adapter == null || !(layoutManager instanceof LinearLayoutManager))
        {
            return;
        }
        int itemCount = adapter.getItemCount();
        if (itemCount > 0 && h != oldH)
        {
            boolean shrank = h < oldH;
            int lastVisibleItemPosition = ((LinearLayoutManager)layoutManager).findLastVisibleItemPosition();
            // Example with 10 items: shrinking always scrolls to position 9, while growing scrolls
            // only if position 9 was the last visible one, so a reader who scrolled up stays where
            // they are.
            if (shrank || (lastVisibleItemPosition == itemCount - 1))
            {
                scrollToPosition(adapter.getItemCount() - 1);
            }
        }
    }
}
