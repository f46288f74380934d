/*
 * A FrameLayout subclass with no behaviour of its own. It only gives the holder a type of its own,
 * and both constructors pass straight to FrameLayout.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the local video producer's view, so the call screen can place and reorder the producer
 * whichever producer is shown.
 */
public class MyVideoProducerWrapper extends FrameLayout {

    public MyVideoProducerWrapper(final Context context) {
        super(context);
    }

    /**
     * Layout inflation calls this constructor, with the XML attributes, when the class is named in
     * a layout file.
     */
    public MyVideoProducerWrapper(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
