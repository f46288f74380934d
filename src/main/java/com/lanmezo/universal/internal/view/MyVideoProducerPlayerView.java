package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lanmezo.universal.util.Trace;

import net.midanex.sdk.Call;
import net.midanex.sdk.Sink;
import net.midanex.sdk.VideoProducer;

/**
 * The video producer used while an image or a video is played into the call instead of the
 * camera; the button bar and the case reports tell that case by this type. With no media here it
 * sends nothing and only follows the producer lifecycle.
 */
public class MyVideoProducerPlayerView extends View implements VideoProducer {
    private static final String TAG = "MyVideoProducerPlayerView: ";

    private boolean isStarted;

    public MyVideoProducerPlayerView(final Context context) {
        super(context);
    }

    public MyVideoProducerPlayerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onBind(final Call call, final Sink.Video sink) {
        Trace.d(TAG + "onBind()");
    }

    @Override
    public void onStart() {
        Trace.d(TAG + "onStart()");
        isStarted = true;
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onStop() {
        Trace.d(TAG + "onStop()");
        isStarted = false;
    }

    @Override
    public void onUnbind() {
        Trace.d(TAG + "onUnbind()");
    }
}
