/*
 * Extends the engine's camera view and keeps its own producer state. onBind stores the call, and
 * onStart marks the producer started and tells the far side whether a torch exists. onStop clears
 * started and paused and turns the torch off, and onUnbind drops the call. Drawing layers the
 * framing guide, then the debug overlay, over what the base view draws. Torch lookups ask the
 * camera service each time, keyed by the current source, so changing the source must turn the
 * torch off first.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.AttributeSet;

import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.util.Trace;

import net.midanex.sdk.Call;
import net.midanex.sdk.Sink;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.internal.view.VideoProducerCameraView;

/**
 * The device camera as the call's video producer. With no camera here it captures nothing: it
 * follows the producer lifecycle and reports the state of a camera, paused or not, facing the
 * chosen side, whose torch is the one the camera service knows on that side. The framing guide
 * (collimator) is drawn over it while shown.
 */
public class MyVideoProducerCameraView extends VideoProducerCameraView implements MyVideoProducer {
    private static final String TAG = "MyVideoProducerCameraView: ";

    /**
     * Camera state changes of the app's producers.
     */
    public interface OnCameraCallback extends VideoProducerCameraView.OnCameraCallback {
    }

    /**
     * The framing guide's width to height ratio, and the fraction of its frame kept clear on each
     * side.
     */
    private static final float COLLIMATOR_RATIO = 1.5f;
    private static final float COLLIMATOR_SAFE_AREA = 0.1f;

    private final OnScreenDebug debug = new OnScreenDebug();
    private final Collimator collimator = new Collimator();
    /**
     * Set from onBind to onUnbind; getPreviewSize reads the video profile from it.
     */
    private Call call;
    private boolean isStarted;
    private boolean isPaused;
    private boolean isFlashEnabled;
    /**
     * Chooses which side's torch is looked up; it starts on the front side.
     */
    private VideoModule.CameraSource source = VideoModule.CameraSource.FRONT;

    public MyVideoProducerCameraView(final Context context) {
        super(context);
        init();
    }

    public MyVideoProducerCameraView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        debug.init(this);
        // A ratio of 1.5 makes the guide 3 units wide for every 2 high.
        collimator.ratio(COLLIMATOR_RATIO);
        collimator.safeArea(COLLIMATOR_SAFE_AREA);
        collimator.init(this);
    }

    public void showCollimator(final boolean show) {
        collimator.show(show);
        invalidate();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The guide's rectangle follows the view's size, so it is placed again after each size
        // change.
        collimator.updateRect(w, h);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        collimator.draw(canvas);
        debug.draw(canvas);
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
        // A start always begins unpaused, whatever pause was called before.
        isPaused = false;
        debug.start();
        // This is sent on every start, so the far side learns the torch state of the side in use.
        sendTorchAvailability();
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
        // The torch is not left on once capture stops.
        setFlashEnabled(false);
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
        // The profile's high value is used as the width and its low value as the height.
        return profile == null ? new Size(640, 480) : new Size(profile.high, profile.low);
    }

    /**
     * Only a started producer pauses and resumes.
     */
    @Override
    public void pause() {
        // Calling pause while stopped leaves isPaused false.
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
    public OnScreenDebug onScreenDebug() {
        return debug;
    }

    public boolean isFlashAvailable() {
        return torchCameraId() != null;
    }

    public boolean isFlashEnabled() {
        return isFlashEnabled;
    }

    /**
     * The flash turns on only where there is one.
     */
    public void setFlashEnabled(final boolean enabled) {
        final String id = torchCameraId();
        // Example: true on a side with no torch gives false and calls nothing; false on a side
        // with a torch still calls setTorchMode to turn it off.
        isFlashEnabled = enabled && id != null;
        if (id != null) {
            try {
                cameraManager().setTorchMode(id, isFlashEnabled);
            } catch (final CameraAccessException e) {
                // On failure the flag keeps its new value even though the torch may not have
                // changed.
                Trace.e(e);
            }
        }
    }

    public VideoModule.CameraSource getSource() {
        return source;
    }

    public void setSource(final VideoModule.CameraSource source) {
        Trace.d(TAG + "setSource() " + source);
        // The torch of the side left goes out.
        setFlashEnabled(false);
        // The source changes only after the torch is off, since setFlashEnabled finds the torch by
        // the current source.
        this.source = source;
        if (isStarted) {
            // A stopped producer tells the far side on its next onStart instead.
            sendTorchAvailability();
        }
    }

    /**
     * Tells the far side whether the camera side has a torch, which enables its FLASH button.
     */
    private void sendTorchAvailability() {
        (isFlashAvailable() ? DataChannelAction.TORCH_AVAILABLE : DataChannelAction.TORCH_UNAVAILABLE).send();
    }

    private CameraManager cameraManager() {
        return (CameraManager) getContext().getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * The id of a device camera facing the chosen side that has a torch, null when there is none
     * or the system cannot light it (before Android 6).
     */
    private String torchCameraId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return null;
        }
        final int facing = source == VideoModule.CameraSource.FRONT ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        try {
            for (final String id : cameraManager().getCameraIdList()) {
                final CameraCharacteristics characteristics = cameraManager().getCameraCharacteristics(id);
                // Comparing from the constant's side makes a missing characteristic (null) simply
                // not match. The first camera with the right facing and a flash wins.
                if (Integer.valueOf(facing).equals(characteristics.get(CameraCharacteristics.LENS_FACING))
                        && Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    return id;
                }
            }
        } catch (final CameraAccessException e) {
            // An access error ends the search with null, so the torch counts as unavailable.
            Trace.e(e);
        }
        return null;
    }
}
