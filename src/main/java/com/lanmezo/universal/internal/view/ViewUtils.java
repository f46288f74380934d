/*
 * Static helpers for window views, percentages, touch coordinates and log names. The window
 * helpers wrap WindowManager calls and turn the exceptions it throws, for a wrong attach state or
 * a refused window, into debug log lines. Callers therefore carry on as if the call had simply
 * done nothing.
 */
package com.lanmezo.universal.internal.view;

import android.graphics.RectF;
import android.view.View;
import android.view.WindowManager;

import com.lanmezo.universal.util.Trace;

/**
 * View helpers that log instead of throwing.
 */
public final class ViewUtils {
    private static final String TAG = "ViewUtils: ";

    private ViewUtils() {
    }

    /**
     * Removes a window's view; a view that is not attached is only logged. immediate removes it
     * at once, so the same view can be added again right after.
     */
    public static void removeViewSilently(final WindowManager windowManager, final View view, final boolean immediate) {
        try {
            if (immediate) {
                windowManager.removeViewImmediate(view);
            } else {
                windowManager.removeView(view);
            }
        } catch (IllegalArgumentException e) {
            Trace.d(TAG + "removeViewSilently() " + e);
        }
    }

    /**
     * Adds a view as a window; a view already added, or a window the system refuses (for example
     * without overlay permission), is only logged.
     */
    public static void addViewSilently(final WindowManager windowManager, final View view, final WindowManager.LayoutParams params) {
        try {
            windowManager.addView(view, params);
        } catch (WindowManager.BadTokenException | IllegalStateException e) {
            Trace.d(TAG + "addViewSilently() " + e);
        }
    }

    /**
     * A factor as the nearest whole percent, for example 1.5 gives 150 and 1.17 gives 117.
     */
    public static int floatPercentToIntPercent(final float value) {
        // Rounding rather than casting matters here. In float, 1.17f times 100 comes out just
        // under 117, which a cast would cut to 116.
        return Math.round(value * 100);
    }

    /**
     * Writes into out the point (x, y) of a view as fractions of rect, a part of that view,
     * clamped to 0..1: with rect (100, 0, 300, 100), x 200 gives 0.5 and x 50 gives 0.
     */
    public static void remapLocalCoordinates(final float[] out, final float x, final float y, final RectF rect) {
        // rect needs a positive width and height. With zero width, an x left of, right of or on
        // rect.left gives 0, 1 or NaN, because the clamp lets NaN through. out needs at least two
        // slots.
        out[0] = Math.max(0f, Math.min(1f, (x - rect.left) / rect.width()));
        out[1] = Math.max(0f, Math.min(1f, (y - rect.top) / rect.height()));
    }

    /**
     * Names a view instance in logs: its class and identity, for example
     * "MyScreenshareProducerImageView@1b2c3d".
     */
    public static String whoami(final View view) {
        // The identity hash keeps two views of the same class apart in logs, even if the class
        // overrides hashCode.
        return view.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(view));
    }
}
