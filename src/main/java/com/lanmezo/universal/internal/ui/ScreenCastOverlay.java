/*
 * Shares the device screen into a call and lays a transparent, full-screen overlay over it, on
 * which remote pointer and drawing events are shown. The single instance comes from instance().
 * load() feeds it a projection result and registers it with a module, and onBind() ties it to a
 * call and its sink. onStart() and onStop() drive the inner Recorder, which captures frames from a
 * virtual display into an ImageReader and pushes each one to the sink on its own thread. The
 * overlay view is added to and removed from the window manager on the main thread through
 * uiHandler, and a real size change of that view makes the recorder restart at the new dimensions.
 */
package com.lanmezo.universal.internal.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.util.CallParameters;
import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.internal.view.Drawing;
import com.lanmezo.universal.internal.view.OnScreenDebug;
import com.lanmezo.universal.internal.view.Size;
import com.lanmezo.universal.internal.view.ViewUtils;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Trace;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;

/**
 * MediaProjection and the capture classes it needs exist only from API 21, which this annotation
 * marks.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenCastOverlay implements ScreenshareProducer {

    /**
     * Singleton instance
     */
    private static volatile ScreenCastOverlay singleton;

    /**
     * Force focus to default screenshare view by re-adding it to the window manager.
     */
    static void forceFocus() {
        // Does nothing unless an instance exists and onStart has run; the window work itself is
        // posted to the main thread.
        if (singleton != null && singleton.isStarted) {
            singleton.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    final ViewGroup.LayoutParams params = singleton.drawingView.getLayoutParams();

                    // Reuses the window parameters the view already carries from an earlier add,
                    // and builds fresh full-screen ones only when it has none.
                    final WindowManager.LayoutParams lp = (params instanceof WindowManager.LayoutParams) ?
                            (WindowManager.LayoutParams) params :
                            ScreenCastOverlay.singleton.layoutParams();
                    // The remove-then-add pair re-creates the overlay window; because the view
                    // attaches again, onAttachedToWindow runs and the current drawing is cleared.
                    ViewUtils.removeViewSilently(singleton.windowManager, singleton.drawingView, true);
                    ViewUtils.addViewSilently(singleton.windowManager, singleton.drawingView, lp);
                }

            });
        }
    }

    /**
     * Handle recording
     */
    private final Recorder recorder;

    /**
     * Application window manager
     */
    private final WindowManager windowManager;

    /**
     * Main thread handler
     */
    private final Handler uiHandler;

    /**
     * The view displaying the cast
     */
    private final DrawingView drawingView;

    /**
     * {@linkplain Call} instance from {@linkplain #onBind(Call, Sink.Screenshare)}
     */
    private Call call;

    /**
     * Is this cast started ?
     */
    private boolean isStarted;

    /**
     * Get an instance
     *
     * @param context the source context
     *
     * @return a {@linkplain ScreenCastOverlay} instance
     */
    public static ScreenCastOverlay instance(Context context) {
        // Double-checked locking: the volatile field makes an instance published inside the
        // synchronized block visible to threads that skip the lock.
        if (singleton == null) {
            synchronized (ScreenCastOverlay.class) {
                if (singleton == null) {
                    singleton = new ScreenCastOverlay(context);
                }
            }
        }

        return singleton;
    }

    /**
     * Create an instance
     */
    private ScreenCastOverlay(Context context) {
        // Only the application context is kept, so the long-lived singleton does not hold on to an
        // activity.
        context = context.getApplicationContext();

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        uiHandler = Universal.uiHandler();
        drawingView = new DrawingView(context);

        recorder = new Recorder(context);
    }

    /**
     * The corresponding call
     *
     * @param call {@linkplain Call} instance
     */
    @Override
    public void onBind(Call call, Sink.Screenshare sink) {
        this.call = call;
        // From here remote pointer events for this call arrive in DrawingView.onPointer.
        this.call.screenshare().pointerReceiver(drawingView);
        drawingView.debug.bind(call);
        recorder.onBind(sink, drawingView);
        // Recorder.start reads this profile when it sizes the capture, so binding has to happen
        // before starting for the profile to apply.
        recorder.setProfile(CallParameters.getScreencastProfile(this.call));
    }

    /**
     * Invoked when the cast will start
     */
    @Override
    public void onStart() {
        // The flag is set before doStart, whether or not the recorder actually begins, for example
        // when no projection result has been loaded.
        isStarted = true;
        drawingView.debug.start();
        doStart();
    }

    /**
     * Is this cast started ?
     *
     * @return {@code true} if the cast is started, {@code false} otherwise
     */
    @Override
    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Invoked when the cast has stopped
     */
    @Override
    public void onStop() {
        // The recorder is stopped and the overlay removal posted before the flag is cleared.
        doStop();
        isStarted = false;
        drawingView.debug.stop();
    }

    /**
     * Invoked unbinding from the corresponding call
     */
    @Override
    public void onUnbind() {
        drawingView.debug.unbind();
        // The pointer receiver is released only when a call is bound, and clearing the call turns
        // a second unbind into a no-op for this step.
        if (call != null) {
            call.screenshare().releasePointerReceiver();
            call = null;
        }
        recorder.onUnbind();
    }

    /**
     * Setup the screencast's dependencies
     *
     * @param context       a {@linkplain Context} instance
     * @param resultCode    the activity request result code
     * @param intentData    the result data intent
     * @param module        the {@linkplain ScreenshareModule} instance
     * @param configuration the {@linkplain Configuration} instance
     */
    public static void load(Context context, int resultCode, Intent intentData, ScreenshareModule module, Configuration configuration) {
        final ScreenCastOverlay cast = instance(context);
        // Without overlay permission a notification is shown and the method returns before storing
        // the projection result or registering the producer.
        if (!Util.canDrawOverlays(context)) {
            UniversalNotification.OVERLAY_PERMISSION_REQUIRED.show(context);
            return;
        }
        UniversalNotification.OVERLAY_PERMISSION_REQUIRED.cancel(context);
        cast.drawingView.configure(configuration);
        cast.recorder.load(resultCode, intentData);
        // Registering the producer comes last, after the view is configured and the projection
        // result stored.
        module.producer(cast);
    }

    /**
     * Clean up the screencast's dependencies
     *
     * @param context a {@linkplain Context} instance
     */
    public static void unload(Context context) {
        // Clearing the projection result makes isReady false, so later start and restart calls
        // return false until load runs again.
        instance(context).recorder.unload();
    }

    /**
     * Actually start the cast
     */
    private void doStart() {
        // start returns false when no projection result is loaded or a recording is already
        // running; then no message is sent and no overlay is added.
        if (!recorder.start()) {
            return;
        }

        DataChannelAction.STARTED_SCREENCAST.send();

        /* Main thread UI */
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs later on the main thread, after doStart has returned.
                ViewUtils.addViewSilently(windowManager, drawingView, layoutParams());
            }
        });
    }

    private WindowManager.LayoutParams layoutParams() {
        final Size screen = Util.getScreenSize(windowManager);
        // Covers the whole screen; not-focusable and not-touchable let keys and touches reach the
        // windows underneath, the layout flags let it extend over screen decorations, and the
        // transparent format leaves only the drawing visible.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                screen.width,
                screen.height,
                getOverlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSPARENT);
        // Anchoring at the top-left keeps view coordinates equal to screen coordinates, which
        // onPointer relies on when scaling.
        params.gravity = Gravity.START | Gravity.TOP;
        return params;
    }

    private static int getOverlayWindowType() {
        // From API 26 apps must use TYPE_APPLICATION_OVERLAY for overlays; older versions use
        // TYPE_SYSTEM_OVERLAY.
        if (com.lanmezo.universal.util.Util.hasO()) {
            return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            //noinspection deprecation
            return WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
        }
    }

    /**
     * Actually stop the cast
     */
    private void doStop() {
        // stop returns false when nothing is recording, and then no message is sent and no removal
        // is posted.
        if (!recorder.stop()) {
            return;
        }

        DataChannelAction.STOPPED_SCREENCAST.send();

        /* Main thread UI */
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ViewUtils.removeViewSilently(windowManager, drawingView, false);
            }
        });
    }

    /**
     * Erase the view document
     */
    public void erase() {
        if (drawingView != null) {
            drawingView.erase();
        }
    }

    /**
     * Request the cast to restart
     */
    private void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A zero old size marks the first layout: 0x0 to 1080x2340 is skipped, while 1080x2340 to
        // 2340x1080 after a rotation restarts the capture.
        final boolean resized = (w != 0 && h != 0 && oldw != 0 && oldh != 0);

        if (!resized) {
            return;
        }

        recorder.restart();
    }

    /**
     * This class handles the recording
     */
    private static class Recorder {
        /**
         * The result code and intent from the projection consent screen, which getMediaProjection
         * needs on every start.
         */
        private int resultCode;
        private Intent data;
        private final Context context;
        private Sink.Screenshare sink;
        /**
         * Weakly held so the recorder does not keep the view alive.
         */
        private WeakReference<DrawingView> drawing;
        private OnScreenDebug debug;
        private boolean isRecording;
        private MediaProjection projection;
        private VirtualDisplay virtualDisplay;
        private Handler handler;
        private HandlerThread handlerThread;
        private ImageReader imageReader;
        /**
         * Shared by the frame callback and stop so the display and reader are not torn down while
         * a frame is being pushed.
         */
        private final Object lock = new Object();
        private ScreenshareModule.Profile profile;

        /**
         * Create a {@linkplain Recorder}
         *
         * @param context the source context
         */
        public Recorder(Context context) {
            this.context = context;
        }

        public void onBind(Sink.Screenshare sink, DrawingView drawing) {
            this.sink = sink;
            this.drawing = new WeakReference<>(drawing);
            this.debug = drawing.debug;
        }

        public void onUnbind() {
            sink = null;
            debug = null;
        }

        /**
         * Recorder will restart the recording with new settings
         */
        public boolean restart() {
            // Returns true whenever a projection result is loaded, even if the start inside it
            // returns false.
            if (!isReady()) {
                return false;
            }
            if (isRecording) {
                stop();
            }
            start();
            return true;
        }

        /**
         * Invoked when the cast will start
         */
        public boolean start() {
            // A second start while recording returns false and leaves the running capture
            // untouched.
            if (!isReady() || isRecording) {
                return false;
            }

            // Real metrics include the area of the system bars, so the capture covers the whole
            // physical display.
            final DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRealMetrics(metrics);

            final Size size = getRecordingSize(metrics, profile);
            final int width = size.width;
            final int height = size.height;

            if (debug != null) {
                debug.updateScreenSize(metrics.widthPixels, metrics.heightPixels);
                debug.updateSharedSize(width, height, true);
            }

            // A new thread is created on each start and quit in stop; the frame callback and the
            // projection callback both run on it rather than on the main thread.
            handlerThread = new HandlerThread("ScreencastHandlerThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());

            projection = ((MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                    .getMediaProjection(resultCode, data);
            // From Android 14 a projection without a callback refuses to create the display.
            projection.registerCallback(new MediaProjection.Callback() { }, handler);

            // At most two images are buffered, in RGBA_8888, which takes four bytes per pixel.
            imageReader = ImageReader.newInstance(
                    width,
                    height,
                    PixelFormat.RGBA_8888, 2);

            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                // A new semaphore with one permit comes with each listener, so each start gets its
                // own.
                private final Semaphore semaphore = new Semaphore(1);

                @Override
                public void onImageAvailable(ImageReader reader) {
                    // Holding the lock makes stop wait until a frame in progress has been pushed
                    // before it closes the reader and releases the display.
                    synchronized (lock) {
                        Semaphore acquired = null;
                        // acquireLatestImage drops older queued frames, and try-with-resources
                        // closes the image on every exit, returning its slot to the reader.
                        try (Image image = reader.acquireLatestImage()) {
                            if (image == null) {
                                return;
                            }

                            // Frames arriving after stop has cleared isRecording are closed
                            // without being pushed.
                            if (isRecording && semaphore.tryAcquire()) {
                                acquired = semaphore;
                                final int h = reader.getHeight();
                                final int w = reader.getWidth();

                                // RGBA output has a single plane; its row stride is passed because
                                // rows can be padded beyond width times four bytes.
                                final Image.Plane plane = image.getPlanes()[0];
                                final ByteBuffer buffer = plane.getBuffer();
                                if (sink != null && buffer != null) {
                                    // Deliver the frame to the sink
                                    final boolean delivered = sink.push(
                                            buffer,
                                            w,
                                            h,
                                            plane.getRowStride(),
                                            0,
                                            3);

                                    // The debug display records whether the sink accepted the
                                    // frame, and the overlay is redrawn with postInvalidate
                                    // because this runs on the recorder thread.
                                    if (debug != null) {
                                        debug.hit(delivered);
                                        final DrawingView drawing = ScreenCastOverlay.Recorder.this.drawing.get();
                                        if (drawing != null) {
                                            drawing.postInvalidate();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Exceptions are logged rather than propagated out of the callback on
                            // the recorder thread.
                            Trace.e(e);
                        }
                        // The permit is released only after the image has been closed.
                        if (acquired != null) {
                            acquired.release();
                        }
                    }
                }
            }, handler);

            // The virtual display renders the screen at the capture size, using the real screen
            // density, into the reader's surface, which triggers the listener above.
            virtualDisplay = projection.createVirtualDisplay("universal_screencast",
                    width,
                    height,
                    metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY,
                    imageReader.getSurface(),
                    null,
                    null);

            // Set only after everything exists; frames produced before this point are discarded by
            // the isRecording check.
            isRecording = true;
            return true;
        }

        /**
         * Invoked when the cast has stopped
         */
        public boolean stop() {
            if (!isRecording) {
                return false;
            }
            // The flag is cleared and the listener detached before taking the lock, so new
            // callbacks skip work and a running one finishes first.
            isRecording = false;
            imageReader.setOnImageAvailableListener(null, null);

            synchronized (lock) {
                // The display is released before the reader closes, so it stops producing into
                // that surface.
                virtualDisplay.release();
                virtualDisplay = null;
                projection.stop();
                projection = null;
                imageReader.close();
                imageReader = null;
                handlerThread.quit();
                handlerThread = null;
                handler = null;
            }
            return true;
        }

        /**
         * Get the best screencast size, scaled down when the screen exceeds
         * the maximum pixel count allowed by the profile.
         *
         * @param metrics the screen {@linkplain DisplayMetrics}
         * @param profile the screencast profile, may be null
         * @return a size
         */
        private static Size getRecordingSize(DisplayMetrics metrics, ScreenshareModule.Profile profile) {

            final int h = metrics.heightPixels;
            final int w = metrics.widthPixels;

            // Capture is capped at 1920 * 1080 pixels.
            final int max = profile == null ? 1920 * 1080 : Math.min(1920 * 1080, profile.high * profile.low);

            // With profile high 1280 and low 720 the cap is 921,600: a 1080x2340 screen (2,527,200
            // pixels) is scaled by Sink.scalingFactor and truncated, while 720x1280 (exactly
            // 921,600) is kept. A null profile caps at 2,073,600.
            if (w * h > max) {
                final double scale = Sink.scalingFactor(w, h, max);
                return new Size((int) (w * scale), (int) (h * scale));
            } else {
                return new Size(w, h);
            }
        }

        /**
         * Update the media projection parameters
         *
         * @param resultCode the result code
         * @param data       the result intent data
         */
        public void load(int resultCode, Intent data) {
            // Only stores the values; the projection itself is obtained on the next start.
            this.resultCode = resultCode;
            this.data = data;
        }

        /**
         * Unload the recorder
         */
        public void unload() {
            resultCode = 0;
            data = null;
        }

        /**
         * Is the data sets requires for recording ?
         *
         * @return true if the recorder is ready, false otherwise
         */
        public boolean isReady() {
            // Only the intent is checked; the result code is not.
            return data != null;
        }

        public void setProfile(ScreenshareModule.Profile profile) {
            this.profile = profile;
        }
    }

    /**
     * This view displays the screencast
     */
    private class DrawingView extends View implements ScreenshareModule.PointerReceiver {
        /**
         * A field initializer, so it exists before the constructor body calls init and enable on
         * it.
         */
        final OnScreenDebug debug = new OnScreenDebug();
        final Drawing drawing;

        /**
         * Instantiate a this class
         */
        public DrawingView(Context context) {
            super(context);
            debug.init(this);
            // Whether the on-screen debug display shows is read once, from settings, when the view
            // is built.
            debug.enable(Universal.settings().onScreenDisplay().get());
            drawing = new Drawing(getContext());
        }

        public void configure(Configuration configuration) {
            drawing.configure(configuration.role());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the measure specs and always reports the full screen size.
            Size size = Util.getScreenSize(windowManager);
            setMeasuredDimension(size.width, size.height);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Each attach, including the re-add in forceFocus, starts with an empty drawing.
            erase();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            drawing.onSizeChanged(w, h);
            debug.updateScreenSize(w, h);
            // The outer onSizeChanged decides whether the capture has to restart at the new size.
            ScreenCastOverlay.this.onSizeChanged(w, h, oldw, oldh);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The debug display is drawn after the drawing, so it sits on top.
            drawing.draw(canvas);
            debug.draw(canvas);
        }

        @Override
        public void onPointer(float x, float y, int action) {
            // x and y are fractions of the view, so 0.5 and 0.25 on a 1080x2340 view become 540
            // and 585.
            final float tx = x * getWidth();
            final float ty = y * getHeight();

            switch (action) {
                case 0:
                    drawing.performRemotePointer(tx, ty);
                    // postInvalidate can be called from any thread, unlike invalidate.
                    postInvalidate();
                    break;
                case 1:
                    drawing.performRemoteDraw(tx, ty);
                    postInvalidate();
                    break;
                case 2:
                    drawing.performRemoteDrop(tx, ty);
                    postInvalidate();
                    break;

                // Remote location
                case 14:
                    // The location event carries the unscaled fractions, not view pixels.
                    Rtcc.instance().bus().post(new CallOverlay.LocationEvent(x, y));
                    break;

                // Remote erase
                case 15:
                    drawing.erase();
                    postInvalidate();
                    break;

                // Any other action code is ignored.
                default:
                    break;
            }
        }

        /**
         * Erase the drawing
         */
        public void erase() {
            drawing.erase();
            invalidate();
        }

        /**
         * Invoked when the view has been bound to a call
         */
        public void onBind(Call call) {
            debug.bind(call);
        }
    }
}
