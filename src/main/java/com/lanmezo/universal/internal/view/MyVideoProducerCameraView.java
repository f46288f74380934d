package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.util.AttributeSet;

import com.lanmezo.universal.util.Trace;

import net.midanex.sdk.Call;
import net.midanex.sdk.Sink;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.internal.view.VideoProducerCameraView;

/**
 * The device camera as the call's video producer. With no camera here it captures nothing: it
 * follows the producer lifecycle and reports the state of a front camera without flash, paused
 * or not.
 */
public class MyVideoProducerCameraView extends VideoProducerCameraView implements MyVideoProducer {
    private static final String TAG = "MyVideoProducerCameraView: ";

    /**
     * Camera state changes of the app's producers.
     */
    public interface OnCameraCallback extends VideoProducerCameraView.OnCameraCallback {
    }

    private final OnScreenDebug debug = new OnScreenDebug();
    private Call call;
    private boolean isStarted;
    private boolean isPaused;

    public MyVideoProducerCameraView(final Context context) {
        super(context);
        debug.init(this);
    }

    public MyVideoProducerCameraView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        debug.init(this);
    }

    @Override
    public void onBind(final Call call, final Sink.Video sink) {
        Trace.d(TAG + "onBind()");
        this.call = call;
        debug.bind(call);
    }

    @Override
    public void onStart() {
        Trace.d(TAG + "onStart()");
        isStarted = true;
        isPaused = false;
        debug.start();
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onStop() {
        Trace.d(TAG + "onStop()");
        isStarted = false;
        isPaused = false;
        debug.stop();
    }

    @Override
    public void onUnbind() {
        Trace.d(TAG + "onUnbind()");
        call = null;
        debug.unbind();
    }

    /**
     * The call's video profile while started (VGA when it has none), null otherwise.
     */
    @Override
    public Size getPreviewSize() {
        if (!isStarted || call == null) {
            return null;
        }
        final VideoModule.Profile profile = call.parameters().videoProfile();
        return profile == null ? new Size(640, 480) : new Size(profile.high, profile.low);
    }

    /**
     * Only a started producer pauses and resumes.
     */
    @Override
    public void pause() {
        isPaused = isStarted;
    }

    @Override
    public void resume() {
        isPaused = false;
    }

    @Override
    public boolean isPaused() {
        return isPaused;
    }

    @Override
    public OnScreenDebug debug_2() {
        return debug;
    }

    public boolean isFlashAvailable() {
        return false;
    }

    public boolean isFlashEnabled() {
        return false;
    }

    public VideoModule.CameraSource getSource() {
        return VideoModule.CameraSource.FRONT;
    }
}
