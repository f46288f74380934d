/*
 * A LinearLayout subclass with no behaviour of its own, giving the bar a type of its own. Both
 * constructors pass straight to LinearLayout.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The bar along the bottom of the call screen that holds a played video's controls. While it is
 * shown, floating views keep clear of it.
 */
public class VideoPlayerBar extends LinearLayout {

    public VideoPlayerBar(final Context context) {
        super(context);
    }

    public VideoPlayerBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
