/*
 * A bare View marked as a VideoConsumer so the engine can render into it. Both constructors only
 * forward; the second is the one that layout inflation uses.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import net.midanex.sdk.VideoConsumer;

/**
 * Shows the video of the call's first participant, the one the call was made to. The engine
 * renders into it; the call screen only places it.
 */
public class MyVideoConsumerView extends View implements VideoConsumer {

    public MyVideoConsumerView(final Context context) {
        super(context);
    }

    public MyVideoConsumerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
