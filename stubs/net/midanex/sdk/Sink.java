// Stand-in for the real-time engine: no media, no network.
package net.midanex.sdk;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

/**
 * Where a producer pushes its frames. Nothing is encoded or sent: a push only counts the frame
 * and records its size. Pushes fail once the producer has been released. Pushing does not move
 * the buffer's position.
 */
public abstract class Sink {

    private int frames;
    private int lastWidth;
    private int lastHeight;
    private boolean closed;

    Sink() {
    }

    /**
     * The factor that brings width x height to maxPixels: sqrt(maxPixels / (width * height)). It
     * is above 1 for a smaller source, so callers that must not enlarge cap it themselves. A
     * non-positive width or height gives 1.
     */
    public static double scalingFactor(final int width, final int height, final int maxPixels) {
        if (width <= 0 || height <= 0) {
            return 1;
        }
        return Math.sqrt((double) maxPixels / ((double) width * height));
    }

    public synchronized int frames() {
        return frames;
    }

    /**
     * Width of the last frame pushed, 0 before any.
     */
    public synchronized int lastWidth() {
        return lastWidth;
    }

    /**
     * Height of the last frame pushed, 0 before any.
     */
    public synchronized int lastHeight() {
        return lastHeight;
    }

    synchronized boolean accept(final int width, final int height) {
        if (closed || width <= 0 || height <= 0) {
            return false;
        }
        frames++;
        lastWidth = width;
        lastHeight = height;
        return true;
    }

    synchronized void close() {
        closed = true;
    }

    public static final class Video extends Sink {

        Video() {
        }

        /**
         * rowStride 0 means tightly packed rows; format 2 is NV21. The fifth argument (a
         * rotation, 0 from every caller) is ignored. False for a null or empty frame.
         */
        public boolean push(final ByteBuffer frame, final int width, final int height,
                            final int rowStride, final int rotation, final int format) {
            return frame != null && frame.hasRemaining() && accept(width, height);
        }
    }

    public static final class Screenshare extends Sink {

        Screenshare() {
        }

        /**
         * Same arguments as {@link Video#push}; format 3 is RGBA_8888.
         */
        public boolean push(final ByteBuffer frame, final int width, final int height,
                            final int rowStride, final int rotation, final int format) {
            return frame != null && frame.hasRemaining() && accept(width, height);
        }

        /**
         * False for a null or recycled bitmap.
         */
        public boolean push(final Bitmap bitmap) {
            return bitmap != null && !bitmap.isRecycled()
                    && accept(bitmap.getWidth(), bitmap.getHeight());
        }
    }
}
