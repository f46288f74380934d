// Stand-in for the USB camera library: no device, no media, no network.
package com.lanmezo.uvc;

import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

/**
 * The camera of a {@link Device}. It keeps the settings it is given and shows nothing; frames
 * come only from {@link #pushFrame(ByteBuffer)}. No method throws a checked exception.
 */
public final class Camera {

    private static final String TAG = "UvcCamera";

    private final Device device;
    private volatile Size previewSize;
    private volatile boolean previewing;
    private volatile FrameCallback frameCallback;
    private volatile int zoom;

    Camera(final Device device) {
        this.device = device;
    }

    /**
     * Nothing is drawn; null detaches the display.
     */
    public void setPreviewDisplay(final Surface surface) {
    }

    /**
     * Nothing is drawn; null detaches the display.
     */
    public void setPreviewDisplay(final SurfaceHolder holder) {
    }

    /**
     * Accepted as given.
     */
    public void setPreviewSize(final int width, final int height) {
        previewSize = new Size(width, height);
    }

    /**
     * A copy of the size last set, null before any.
     */
    public Size getPreviewSize() {
        final Size size = previewSize;
        return size == null ? null : new Size(size.width, size.height);
    }

    /**
     * Does nothing unless the device is connected.
     */
    public void startPreview() {
        if (!device.isConnected()) {
            Log.w(TAG, "startPreview: " + device + " is not connected");
            return;
        }
        previewing = true;
    }

    public void stopPreview() {
        previewing = false;
    }

    /**
     * Nothing to apply.
     */
    public void updateCameraParams() {
    }

    /**
     * Frames are delivered as pushed, whatever the pixel format; null removes the callback.
     */
    public void setFrameCallback(final FrameCallback callback, final int pixelFormat) {
        this.frameCallback = callback;
    }

    /**
     * A percentage, kept as given.
     */
    public void setZoom(final int zoom) {
        this.zoom = zoom;
    }

    public int getZoom() {
        return zoom;
    }

    /**
     * Nothing to focus.
     */
    public void setAutoFocus(final boolean enabled) {
    }

    /**
     * Hands the frame to the frame callback on the calling thread, only while previewing. The
     * callback gets a view of the buffer, so the caller's position is left alone. False when not
     * delivered.
     */
    public boolean pushFrame(final ByteBuffer frame) {
        final FrameCallback callback = frameCallback;
        if (!previewing || callback == null || frame == null) {
            return false;
        }
        callback.onFrame(frame.duplicate().order(frame.order()));
        return true;
    }
}
