/*
 * A plain View that the video engine draws into through VideoConsumer; this class adds only its
 * size, background and a debug overlay, which stays attached for the view's life and is switched
 * on or off by setDebugEnabled.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.ui.CallActivity;

import net.midanex.sdk.VideoConsumer;

/**
 * Shows the video of one more participant in the thumbnail strip. The engine renders into it;
 * the debug overlay, when enabled, is drawn over the video. It takes the strip's height and the
 * shape of the call screen's picture-in-picture.
 */
public class MyVideoConsumerThumbnailView extends View implements VideoConsumer {

    private final OnScreenDebug debug = new OnScreenDebug();

    public MyVideoConsumerThumbnailView(final Context context) {
        super(context);
        setBackgroundResource(R.color.universal_call_thumbnail);
        debug.init(this);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Height comes from the parent's spec, and width follows at the picture-in-picture ratio.
        // Multiplying before dividing keeps integer rounding within a pixel, and resolveSize still
        // lets an exact width spec win.
        final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(resolveSize(height * CallActivity.PICTURE_IN_PICTURE_WIDTH / CallActivity.PICTURE_IN_PICTURE_HEIGHT, widthMeasureSpec), height);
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
