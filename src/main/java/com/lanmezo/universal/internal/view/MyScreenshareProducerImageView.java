/*
 * Shows a picture, loaded from a Uri, in this ImageView and streams it with local and remote
 * drawing on top to a screenshare sink. loadUri posts a Glide load that shows a fit-center preview
 * and records the source size. The listener then starts a second load sized to a 2073600-pixel
 * budget, and useBitmap wraps that result in an OffScreenBitmap. From onStart to onStop, a
 * background HandlerThread runs SenderHandler, which about every 200 ms draws the image and
 * strokes into a buffer and pushes it to the sink bound in onBind. Touch and hover events go
 * through LocalTouchEventListener to the onLocal* callbacks, which draw and send data-channel
 * actions, while remote events arrive through onPointer.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.DataChannelParser;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Trace;

import java.lang.ref.WeakReference;

import net.midanex.sdk.Call;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.ScreenshareProducer;
import net.midanex.sdk.Sink;
import net.midanex.sdk.util.Logger;

@SuppressLint("AppCompatCustomView")
@Keep
public class MyScreenshareProducerImageView extends ImageView implements LocalTouchEventListener.OnLocalTouchEventCallback, ScreenshareModule.PointerReceiver, ScreenshareProducer {

    private static final Logger log = Logger.SCREENSHARE_PRODUCER;

    /**
     * The picture being shared; kept so onStart can reload it after onStop has recycled the
     * buffer, and null after unloadUri.
     */
    private Uri pictureUri;
    private LocalTouchEventListener localTouchEventListener;
    /**
     * Written on the main thread by useBitmap and on the sender thread by finish, and read by
     * both, so its methods that touch the buffer are synchronized.
     */
    private OffScreenBitmap offScreenBitmap;
    /**
     * Gates loadRawData, useBitmap and the sender loop's rescheduling, so loads finishing after
     * onStop build nothing.
     */
    private boolean isStarted;
    private ScreenshareModule screenshare;
    private Sink.Screenshare sink;
    private String who;
    private final OnScreenDebug debug = new OnScreenDebug();
    private Drawing drawing;

    /**
     * Created fresh in each onStart and ended by the FINISH message from onStop.
     */
    private HandlerThread senderHandlerThread;
    private SenderHandler senderHandler;

    public MyScreenshareProducerImageView(Context context) {
        super(context);
        init();
    }

    public MyScreenshareProducerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MyScreenshareProducerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * In the layout editor nothing is created, so drawing stays null and onDraw and onSizeChanged
     * must also return early there.
     */
    private void init() {
        if (isInEditMode()) {
            return;
        }
        who = ViewUtils.whoami(this);
        debug.init(this);
        localTouchEventListener = new LocalTouchEventListener(this);
        drawing = new Drawing(getContext());
    }

    public void configure(Configuration configuration) {
        drawing.configure(configuration.role());
    }

    public void setDebugEnabled(boolean enabled) {
        if (log.d) {
            log.d("setDebugEnabled(%b) %s", enabled, who);
        }
        debug.enable(enabled);
        invalidate();
    }

    public boolean isDebugEnabled() {
        return debug.isEnabled();
    }

    /**
     * Registering as pointer receiver is what makes remote events reach onPointer; the sink stored
     * here is read by the sender thread on every SEND.
     */
    @Override
    public void onBind(Call call, Sink.Screenshare sink) {
        if (log.d) {
            log.d("onBind() %s", who);
        }
        this.screenshare = call.screenshare();
        this.screenshare.pointerReceiver(this);
        this.sink = sink;
        this.debug.bind(call);
    }

    @SuppressLint("WrongThread")
    @Override
    public void onStart() {
        if (log.d) {
            log.d("onStart() %s", who);
        }
        this.isStarted = true;
        this.debug.start();
        // A new thread per start, because finish quits the previous one; the first SEND runs at
        // once and reschedules itself.
        senderHandlerThread = new HandlerThread("ImageSenderHandlerThread");
        senderHandlerThread.start();
        senderHandler = new SenderHandler(senderHandlerThread.getLooper());
        senderHandler.sendEmptyMessage(SenderHandler.SEND);
        // Reloading rebuilds the OffScreenBitmap, since loads that finished while stopped were
        // dropped and FINISH recycled the old one.
        if (pictureUri != null) {
            loadUri(pictureUri, false);
        }
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void onStop() {
        if (log.d) {
            log.d("onStop() %s", who);
        }
        this.isStarted = false;
        this.debug.stop();
        // Dropping the pending delayed SEND first means FINISH is the last message handled, after
        // any push already under way.
        senderHandler.removeCallbacksAndMessages(null);
        senderHandler.sendEmptyMessage(SenderHandler.FINISH);
        // postInvalidate is used because lifecycle and pointer callbacks may not come on the main
        // thread.
        postInvalidate();
    }

    @Override
    public void onUnbind() {
        if (log.d) {
            log.d("onUnbind() %s", who);
        }
        this.sink = null;
        this.screenshare.releasePointerReceiver();
        this.screenshare = null;
        this.debug.unbind();
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            return;
        }
        drawing.draw(canvas);
        debug.draw(canvas);
    }

    /**
     * With a ready off-screen image the snapshot is a copy at the image's full resolution with
     * strokes scaled onto it; otherwise the view itself is rendered at its current size.
     */
    public Bitmap snapshot() {
        if (offScreenBitmap != null && offScreenBitmap.isReady()) {
            return offScreenBitmap.snapshot(drawing);
        }
        Bitmap bitmap = android.graphics.Bitmap.createBitmap(getWidth(), getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Shrinks the view to the drawable's aspect ratio within the given sizes; for example sizes
     * 1000x1000 and an image 400x200 give ratio min(2.5, 5) = 2.5 and a measured size of 1000x500.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Drawable image = getDrawable();
        if (image == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            final int imageWidth = image.getIntrinsicWidth();
            final int imageHeight = image.getIntrinsicHeight();
            final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
            float ratio = Math.min(measuredWidth / (float) imageWidth, measuredHeight / (float) imageHeight);
            setMeasuredDimension(Math.round(imageWidth * ratio), Math.round(imageHeight * ratio));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (isInEditMode()) {
            return;
        }
        // Strokes are kept in view coordinates, so drawing must learn the new size before the next
        // draw.
        drawing.onSizeChanged(w, h);
        debug.updateScreenSize(w, h);
    }

    /**
     * sendAction tells the remote side a picture started; restore and onStart pass false so a
     * reload sends nothing. Posting runs the Glide call on the main thread, which loading into a
     * view requires.
     */
    public void loadUri(Uri uri, boolean sendAction) {
        if (sendAction) {
            DataChannelAction.STARTED_PICTURE.send();
        }
        pictureUri = uri;
        post(new Runnable() {
            @Override
            public void run() {
                debug.updateScreenSize(getWidth(), getHeight());
                loadInitialData();
            }
        });
    }

    /**
     * originalDimensions starts at 0x0 and is filled during decode by InitialDownsampleStrategy,
     * then handed through the listener to loadRawData.
     */
    private void loadInitialData() {
        if (offScreenBitmap != null) {
            offScreenBitmap.recycle();
        }
        final Dimension originalDimensions = new Dimension(0, 0);
        // The preview is not disk-cached and goes straight into this view; only the second load
        // feeds the stream.
        Glide.with(getContext().getApplicationContext())
                .asBitmap()
                .load(pictureUri)
                .apply(new com.bumptech.glide.request.RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .fitCenter()
                        .downsample(new InitialDownsampleStrategy(originalDimensions)))
                .listener(new InitialRequestListener(this, originalDimensions))
                .into(this);
    }

    /**
     * Uses the source size recorded during the preview decode, falling back to the preview
     * bitmap's size if none was recorded.
     */
    private void loadRawData(Bitmap initialResource, final Dimension originalDimensions) {
        if (!isStarted()) {
            return;
        }
        final int width = originalDimensions.width > 0 ? originalDimensions.width : initialResource.getWidth();
        final int height = originalDimensions.height > 0 ? originalDimensions.height : initialResource.getHeight();
        final double factor = Sink.scalingFactor(width, height, 2073600);
        debug.updateSourceSize(width, height);
        // Sides are floored after scaling; for example a factor of 0.5 on a 4001x3000 source gives
        // 2000x1500.
        final int scaledWidth = (int) Math.floor(width * factor);
        final int scaledHeight = (int) Math.floor(height * factor);
        log.d("DownsampleStrategy resizing from source=[" + width + "x" + height
                        + "] to target=[" + scaledWidth + "x" + scaledHeight + "] at ratio=" + factor);
        // submit() loads without a view target, so the result reaches the view only through
        // RawRequestListener; the square override with centerInside keeps the aspect ratio within
        // the larger scaled side.
        Glide.with(getContext().getApplicationContext())
                .asBitmap()
                .load(pictureUri)
                .apply(new com.bumptech.glide.request.RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .override(Math.max(scaledWidth, scaledHeight))
                        .centerInside()
                        .downsample(new RawDownsampleStrategy(scaledWidth, scaledHeight)))
                .listener(new RawRequestListener(this, initialResource))
                .submit();
    }

    /**
     * Only the old buffer is recycled; the sender reads the field afresh on each SEND, so the next
     * push uses the new bitmap.
     */
    private void useBitmap(Bitmap bitmap) {
        if (!isStarted()) {
            return;
        }
        if (offScreenBitmap != null) {
            offScreenBitmap.recycle();
        }
        offScreenBitmap = new OffScreenBitmap(bitmap);
        debug.updateSharedSize(offScreenBitmap.getWidth(), offScreenBitmap.getHeight(), true);
    }

    /**
     * Clears the view and all strokes and tells the remote side the picture stopped; the sender
     * keeps polling but finds no ready image once finish or a failed load has cleared it.
     */
    public void unloadUri() {
        pictureUri = null;
        setImageDrawable(null);
        erase();
        DataChannelAction.STOPPED_PICTURE.send();
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        if (localTouchEventListener.onHover(this, event)) {
            return true;
        }
        return super.onHoverEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (localTouchEventListener.onTouch(this, event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * x and y are fractions of the view, (-1, -1) at the end. Only the points the listener flags
     * as complete go out to the remote side, so moves are sent at most every 30 ms.
     */
    @Override
    public void onLocalPointer(float x, float y, boolean complete) {
        if (complete) {
            DataChannelAction.POINTER.send(DataChannelParser.Pointer.format(x), DataChannelParser.Pointer.format(y));
        }
        postInvalidate();
    }

    /**
     * x and y are view fractions, scaled to pixels for local drawing and sent as fractions.
     */
    @Override
    public void onLocalDraw(float x, float y, boolean complete) {
        drawing.performLocalDraw(x * getWidth(), y * getHeight());
        if (complete) {
            DataChannelAction.DRAW.send(DataChannelParser.Pointer.format(x), DataChannelParser.Pointer.format(y));
        }
        postInvalidate();
    }

    /**
     * Drops are always sent, and performLongClick fires any long-click listener on this view.
     */
    @Override
    public void onLocalDrop(float x, float y) {
        drawing.performLocalDrop(x * getWidth(), y * getHeight());
        DataChannelAction.DROP.send(DataChannelParser.Pointer.format(x), DataChannelParser.Pointer.format(y));
        performLongClick();
        postInvalidate();
    }

    /**
     * Any type not listed is ignored without a redraw.
     */
    @Override
    public void onPointer(float x, float y, int type) {
        final int width = getWidth();
        final int height = getHeight();
        // Remote pointer types: 0 pointer, 1 draw, 2 drop, 15 erase all
        switch (type) {
            case 15:
                erase();
                postInvalidate();
                break;
            case 1:
                drawing.performRemoteDraw(x * width, y * height);
                postInvalidate();
                break;
            case 2:
                drawing.performRemoteDrop(x * width, y * height);
                postInvalidate();
                break;
            case 0:
                drawing.performRemotePointer(x * width, y * height);
                postInvalidate();
                break;
        }
    }

    /**
     * Clears strokes locally only; no data-channel action is sent.
     */
    public void erase() {
        drawing.erase();
        postInvalidate();
    }

    /**
     * Reads the picture Uri from the call's extras under "SCREENSHARE_URI"; without one nothing
     * changes.
     */
    public void restore(Call.Parameters parameters) {
        Uri uri = parameters.extras().getParcelable("SCREENSHARE_URI");
        if (uri != null) {
            loadUri(uri, false);
        }
    }

    /**
     * Runs on the sender thread and reads the outer sink and offScreenBitmap fields at each
     * message, so it sees changes made on the main thread.
     */
    private class SenderHandler extends Handler {

        static final int FINISH = 0;
        static final int SEND = 1;

        /**
         * Push period in milliseconds.
         */
        private long timeout = 200;

        SenderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEND:
                    send(sink, offScreenBitmap);
                    break;
                case FINISH:
                    finish();
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

        /**
         * Each push is paced to start about 200 ms after the last one started: a push taking 50 ms
         * waits 150 ms, one taking 250 ms waits max(0, -50) = 0, and a refused push waits the full
         * 200 ms.
         */
        private void send(Sink.Screenshare sink, OffScreenBitmap offScreenBitmap) {
            if (sink != null && offScreenBitmap != null && offScreenBitmap.isReady()) {
                final long pushStart = System.currentTimeMillis();
                final boolean pushed = offScreenBitmap.drawAndPush(drawing, sink);
                debug.hit(pushed);
                if (debug.isEnabled()) {
                    postInvalidate();
                }
                if (isStarted()) {
                    sendEmptyMessageDelayed(SEND, pushed ? Math.max(0, timeout - (System.currentTimeMillis() - pushStart)) : timeout);
                }
            } else {
                sendEmptyMessageDelayed(SEND, timeout);
            }
        }

        /**
         * Recycles the buffer and quits the looper, so no further SEND runs on this thread.
         */
        private void finish() {
            if (MyScreenshareProducerImageView.this.offScreenBitmap != null) {
                MyScreenshareProducerImageView.this.offScreenBitmap.recycle();
                MyScreenshareProducerImageView.this.offScreenBitmap = null;
            }
            MyScreenshareProducerImageView.this.senderHandlerThread.quit();
        }

    }

    /**
     * Holds the decoded image and a buffer capped at 2073600 pixels; each push clears the buffer,
     * scales the image into it and draws the strokes over it.
     */
    private static class OffScreenBitmap {

        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Bitmap image;
        private final Canvas canvas;
        private final Bitmap buffer;
        private final Rect src;
        private final Rect dst;

        private OffScreenBitmap(Bitmap bitmap) {
            this.src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            // Images within the budget keep their size; larger ones are scaled down with floored
            // sides.
            if (src.width() * src.height() > 2073600) {
                final double factor = Sink.scalingFactor(src.width(), src.height(), 2073600);
                final int scaledWidth = (int) Math.floor(src.width() * factor);
                final int scaledHeight = (int) Math.floor(src.height() * factor);
                this.dst = new Rect(0, 0, scaledWidth, scaledHeight);
            } else {
                this.dst = new Rect(src);
            }
            this.image = bitmap;
            // The buffer uses the image's pixel config, so pushing needs no conversion between
            // them.
            this.buffer = Bitmap.createBitmap(dst.width(), dst.height(), image.getConfig());
            this.canvas = new Canvas(buffer);
            Trace.d("OffScreenBitmap " + src.toShortString() + " -> " + dst.toShortString());
        }

        /**
         * Synchronized with drawAndPush so the buffer is never recycled during a draw on the
         * sender thread.
         */
        synchronized void recycle() {
            buffer.recycle();
        }

        public int getWidth() {
            return buffer.getWidth();
        }

        public int getHeight() {
            return buffer.getHeight();
        }

        /**
         * Returns false once recycled; clearing to transparent first removes strokes from the
         * previous frame before redrawing.
         */
        synchronized boolean drawAndPush(Drawing drawing, Sink.Screenshare sink) {
            if (buffer.isRecycled()) {
                return false;
            }
            buffer.eraseColor(Color.TRANSPARENT);
            canvas.drawBitmap(image, null, dst, paint);
            drawing.draw(canvas, dst);
            return sink.push(buffer);
        }

        /**
         * Both bitmaps must be live, as the image is drawn into the buffer on every push.
         */
        boolean isReady() {
            return !buffer.isRecycled() && !image.isRecycled();
        }

        public Bitmap snapshot(Drawing drawing) {
            Bitmap newBitmap = image.copy(image.getConfig(), true);
            Canvas canvas = new Canvas(newBitmap);
            drawing.draw(canvas, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()));
            return newBitmap;
        }

    }

    /**
     * A weak reference keeps a pending Glide request from holding the view alive.
     */
    private static class InitialRequestListener implements com.bumptech.glide.request.RequestListener<Bitmap> {

        private final WeakReference<MyScreenshareProducerImageView> ref;
        private final Dimension dimension;

        InitialRequestListener(MyScreenshareProducerImageView view, Dimension dimension) {
            this.ref = new WeakReference<>(view);
            this.dimension = dimension;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            log.e("Unable to load Initial resource", e);
            MyScreenshareProducerImageView view = ref.get();
            if (view != null && view.isStarted()) {
                view.unloadUri();
            }
            return false;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
            MyScreenshareProducerImageView view = ref.get();
            if (view != null && view.isStarted()) {
                view.loadRawData(resource, dimension);
            }
            return false; // Let Glide do its job to set in ImageView
        }

    }

    /**
     * Scales the raw decode to the size computed in loadRawData, accepting the source at 1 when it
     * already matches in either orientation.
     */
    private static class RawDownsampleStrategy extends DownsampleStrategy {

        private final double scaledWidth;
        private final double scaledHeight;

        RawDownsampleStrategy(double scaledWidth, double scaledHeight) {
            this.scaledWidth = scaledWidth;
            this.scaledHeight = scaledHeight;
        }

        @Override
        public float getScaleFactor(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
            if (Math.max(sourceWidth, sourceHeight) == Math.max(scaledWidth, scaledHeight)
                    && Math.min(sourceWidth, sourceHeight) == Math.min(scaledWidth, scaledHeight)) {
                return 1f;
            }
            // Capped at 1 so the raw decode is never scaled up.
            return Math.min(1f, (float) Sink.scalingFactor(sourceWidth, sourceHeight, 2073600));
        }

        @Override
        public DownsampleStrategy.SampleSizeRounding getSampleSizeRounding(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
            return CENTER_INSIDE.getSampleSizeRounding(sourceWidth, sourceHeight, targetWidth, targetHeight);
        }

    }

    /**
     * Chooses which bitmap the stream uses; it falls back to the preview bitmap when the raw load
     * fails.
     */
    private static class RawRequestListener implements com.bumptech.glide.request.RequestListener<Bitmap> {

        private final WeakReference<MyScreenshareProducerImageView> ref;
        private final Bitmap initialResource;

        RawRequestListener(MyScreenshareProducerImageView view, Bitmap resource) {
            this.ref = new WeakReference<>(view);
            this.initialResource = resource;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
            log.e("Unable to load Raw resource", e);
            MyScreenshareProducerImageView view = ref.get();
            if (view != null && view.isStarted()) {
                view.useBitmap(initialResource);
            }
            // Returning true stops Glide passing the result on to the submit() future, whose
            // return value loadRawData does not keep.
            return true;
        }

        @Override
        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
            MyScreenshareProducerImageView view = ref.get();
            if (view != null && view.isStarted()) {
                view.useBitmap(resource);
            }
            return true;
        }

    }

    /**
     * Captures the first source size seen during decode while keeping fit-center scaling; the 0x0
     * check means a later call never overwrites it.
     */
    private static class InitialDownsampleStrategy extends DownsampleStrategy {

        private final Dimension dimension;

        private InitialDownsampleStrategy(Dimension dimension) {
            this.dimension = dimension;
        }

        @Override
        public float getScaleFactor(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
            if (dimension.width == 0 && dimension.height == 0) {
                dimension.set(sourceWidth, sourceHeight);
            }
            return FIT_CENTER.getScaleFactor(sourceWidth, sourceHeight, targetWidth, targetHeight);
        }

        @Override
        public DownsampleStrategy.SampleSizeRounding getSampleSizeRounding(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
            return FIT_CENTER.getSampleSizeRounding(sourceWidth, sourceHeight, targetWidth, targetHeight);
        }

    }
}
