/*
 * Captures a view into a bitmap about ten times a second on a dedicated HandlerThread and pushes
 * each bitmap to a screenshare sink. The constructor starts the thread and posts the first FRAME
 * message. handleMessage draws one frame and reposts itself for 100 ms after that frame began,
 * until teardown() clears running. The bitmap, its canvas and the scale are rebuilt only when the
 * view's size changes. The callback may be set or cleared from another thread, and it is told the
 * sizes again whenever the size or the callback changes.
 */
package com.lanmezo.universal.internal.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;

import com.lanmezo.universal.util.Trace;

import net.midanex.sdk.Sink;

/**
 * Shares a view as the screenshare. On its own thread, ten times a second, it draws the view's
 * visible area (with what its onDraw adds: annotations, debug text) into a bitmap and pushes it to
 * the sink. A view of more than 1920 x 1080 pixels is scaled down to that many pixels. The callback
 * hears, on that thread, the sizes whenever they change and the result of each push.
 */
public class ScreenshareProducerHandler extends Handler {

    private static final String TAG = "ScreenshareProducerHandler: ";
    private static final int FRAME = 1;
    private static final long FRAME_INTERVAL_MS = 100;
    private static final int MAX_PIXELS = 1920 * 1080;

    public interface ScreenshareProducerHandlerCallback {
        /**
         * hit is false when the sink refused the frame, e.g. once the producer was released.
         */
        void onScreenshareProducerSend(boolean hit);

        /**
         * The view's size and the size of the frames pushed for it.
         */
        void onScreenshareProducerSize(int viewportWidth, int viewportHeight, int sharedWidth, int sharedHeight);

        /**
         * The view's size when it has no area (not laid out, or collapsed): nothing is pushed.
         */
        void onScreenshareProducerSize(int width, int height);
    }

    private final View view;
    private final Sink.Screenshare sink;
    /**
     * Volatile because setCallback() and teardown() write it from other threads while frames read
     * it on the handler thread.
     */
    private volatile ScreenshareProducerHandlerCallback callback;
    /**
     * Cleared by teardown(). It is checked both before and after each frame, so a frame in
     * progress does not post another.
     */
    private volatile boolean running = true;
    /**
     * The callback that has heard the current sizes, so a callback set late still hears them.
     */
    private ScreenshareProducerHandlerCallback sized;
    /**
     * -1 never equals a real size, so the first frame always goes through resize(), even for a 0 x
     * 0 view.
     */
    private int viewWidth = -1;
    private int viewHeight = -1;
    /**
     * Null while the view has no area.
     */
    private Bitmap frame;
    private Canvas canvas;
    /**
     * Frame pixels per view pixel on each axis, set by resize() together with the bitmap.
     */
    private float scaleX;
    private float scaleY;

    public ScreenshareProducerHandler(final View view, final Sink.Screenshare sink) {
        super(startThread());
        Trace.d(TAG + "ScreenshareProducerHandler()");
        this.view = view;
        this.sink = sink;
        // The message is posted to the new thread's looper, so even the first frame runs there and
        // not on the caller's thread.
        sendEmptyMessage(FRAME);
    }

    private static Looper startThread() {
        final HandlerThread thread = new HandlerThread("ScreenshareProducerHandlerThread");
        thread.start();
        return thread.getLooper();
    }

    public void setCallback(final ScreenshareProducerHandlerCallback callback) {
        this.callback = callback;
    }

    /**
     * Stops the frames and quits the thread; a frame being drawn still ends, unheard. It does not
     * wait for the thread, which may itself be waiting for the UI thread to draw a web view.
     */
    public void teardown() {
        Trace.d(TAG + "teardown()");
        running = false;
        callback = null;
        // Drops the pending FRAME message. A frame that is already running sees running as false
        // and does not repost.
        removeCallbacksAndMessages(null);
        getLooper().quit();
    }

    @Override
    public void handleMessage(final Message msg) {
        if (msg.what != FRAME || !running) {
            return;
        }
        final long start = SystemClock.uptimeMillis();
        frame();
        if (running) {
            // Timing from the frame's start keeps a steady 100 ms period however long the draw
            // takes. If a frame takes 150 ms, the next one is already due and runs at once.
            sendEmptyMessageAtTime(FRAME, start + FRAME_INTERVAL_MS);
        }
    }

    private void frame() {
        // Read once, so the size and send notifications of this frame go to the same callback even
        // if another thread changes it meanwhile.
        final ScreenshareProducerHandlerCallback callback = this.callback;
        final int width = view.getWidth();
        final int height = view.getHeight();
        if (width != viewWidth || height != viewHeight) {
            resize(width, height);
            // Forgetting who heard the sizes makes the block below report the new sizes to the
            // current callback.
            sized = null;
        }
        if (callback != null && callback != sized) {
            sized = callback;
            if (frame == null) {
                callback.onScreenshareProducerSize(width, height);
            } else {
                callback.onScreenshareProducerSize(width, height, frame.getWidth(), frame.getHeight());
            }
        }
        if (frame == null) {
            return;
        }
        // A page without a background shows white, as in a browser.
        frame.eraseColor(Color.WHITE);
        canvas.save();
        // Scaling before translating means the scroll offset is given in view pixels and is scaled
        // along with the content.
        canvas.scale(scaleX, scaleY);
        // The view draws in its scrolled content coordinates: shifting back by the scroll puts
        // the visible area at the frame's origin.
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        canvas.restore();
        final boolean pushed = sink.push(frame);
        if (callback != null) {
            callback.onScreenshareProducerSend(pushed);
        }
    }

    private void resize(final int width, final int height) {
        Trace.d(TAG + "resize() " + width + "x" + height);
        viewWidth = width;
        viewHeight = height;
        if (width <= 0 || height <= 0) {
            frame = null;
            canvas = null;
            return;
        }
        // Only ever scaled down.
        final double factor = Math.min(1, Sink.scalingFactor(width, height, MAX_PIXELS));
        frame = Bitmap.createBitmap((int) (width * factor), (int) (height * factor), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(frame);
        // The scale is taken from the bitmap's truncated int size, not from the factor, so the
        // drawing fills the bitmap exactly. For example, 1000 x 501 at factor 0.5 gives 500 x 250,
        // scaleX 0.5 and scaleY about 0.499.
        scaleX = (float) frame.getWidth() / width;
        scaleY = (float) frame.getHeight() / height;
    }
}
