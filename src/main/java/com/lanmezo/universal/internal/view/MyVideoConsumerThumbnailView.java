package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import net.midanex.sdk.VideoConsumer;

/**
 * Shows the video of one more participant in the thumbnail strip. The engine renders into it;
 * the debug overlay, when enabled, is drawn over the video.
 */
public class MyVideoConsumerThumbnailView extends View implements VideoConsumer {

    private final OnScreenDebug debug = new OnScreenDebug();

    public MyVideoConsumerThumbnailView(final Context context) {
        super(context);
        debug.init(this);
    }

    public void setDebugEnabled(final boolean enabled) {
        debug.enable(enabled);
    }

    /**
     * A thumbnail shows once its participant's video reaches it.
     */
    @Override
    public void onVideoStart() {
        setVisibility(VISIBLE);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        debug.draw(canvas);
    }
}
