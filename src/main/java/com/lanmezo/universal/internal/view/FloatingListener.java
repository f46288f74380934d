/*
 * Drives one view's vertical position purely through translationY, kept clamped so that the view's
 * laid-out top and bottom plus the translation stay inside a safe rectangle in the parent's
 * coordinates. getSafeRect computes that rectangle from the parent, the system bars and the player
 * bar. Callers pass it to start, which enables dragging, or to restart, which replaces it. Until
 * start, every touch passes straight to the view. fixPosition clamps again after layout or area
 * changes, and does nothing before start.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.lanmezo.universal.internal.util.SystemUiHelper;
import com.lanmezo.universal.model.Configuration;

/**
 * Lets a view be dragged up and down inside a safe area of its parent. It takes the view's
 * touches: a gesture becomes a drag once the finger moved vertically beyond the touch slop, and
 * until then every event goes on to the view's own handling (a strip's sideways scroll, say).
 */
class FloatingListener implements View.OnTouchListener {

    private final View view;
    private final Rect safeRect = new Rect();
    private final int touchSlop;
    /**
     * Set by start; nothing here clears it.
     */
    private boolean started;
    private boolean dragging;
    /**
     * This is the raw screen Y, not the view-local Y: the view moves under the finger while being
     * dragged, so its own coordinates would shift with each step.
     */
    private float downRawY;
    private float downTranslationY;

    FloatingListener(final View view, final Configuration configuration) {
        this.view = view;
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        view.setOnTouchListener(this);
    }

    /**
     * Fills out with the part of the listener's view's parent that the view may move in: the
     * parent less margin on each side, less the system bars when the content is laid out under
     * them, and less a shown player bar at the bottom.
     */
    static Rect getSafeRect(final FloatingListener listener, final Rect out, final int margin, final SystemUiHelper systemUiHelper,
                            final SystemBarConfig systemBarConfig, final VideoPlayerBar videoPlayerBar, final Context context) {
        // The view must have a parent View when this is called.
        final View parent = (View) listener.view.getParent();
        out.set(0, 0, parent.getWidth(), parent.getHeight());
        // Example: a 1080x1920 parent with a margin of 16 gives (16, 16, 1064, 1904); a 60 px
        // status bar then moves the top to 76.
        out.inset(margin, margin);
        if (systemUiHelper != null && systemBarConfig != null && systemUiHelper.isLayoutBehindSystemBars()) {
            out.top += systemBarConfig.statusBarHeight;
            out.bottom -= systemBarConfig.navigationBarHeight;
        }
        if (videoPlayerBar != null && videoPlayerBar.getVisibility() == View.VISIBLE) {
            out.bottom -= videoPlayerBar.getHeight();
        }
        return out;
    }

    void start(final Rect safeRect) {
        started = true;
        restart(safeRect);
    }

    /**
     * Takes a new safe area and moves the view back into it.
     */
    void restart(final Rect safeRect) {
        this.safeRect.set(safeRect);
        fixPosition(false);
    }

    /**
     * Moves the view back inside the safe area, animated or at once; its top wins when the area
     * is lower than the view.
     */
    void fixPosition(final boolean animate) {
        if (!started) {
            return;
        }
        final float translationY = clamp(view.getTranslationY());
        if (animate) {
            view.animate().translationY(translationY).start();
        } else {
            view.setTranslationY(translationY);
        }
    }

    private float clamp(final float translationY) {
        // Both bounds are translations: max brings the view's bottom to the area's bottom, and min
        // brings its top to the area's top. Example: an area from 50 to 900 and a view laid out
        // from 100 to 300 give min -50 and max 600, so 700 clamps to 600.
        final float max = safeRect.bottom - view.getBottom();
        final float min = safeRect.top - view.getTop();
        return Math.max(min, Math.min(max, translationY));
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (!started) {
            // Returning false lets the view handle its own touches as if no listener were set.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                downRawY = event.getRawY();
                // The translation at the down is kept, so the drag moves the view relative to
                // where it sat, not to where the finger touched it.
                downTranslationY = view.getTranslationY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float dy = event.getRawY() - downRawY;
                // Only vertical distance counts, so a sideways move of any length never starts a
                // drag.
                if (!dragging && Math.abs(dy) > touchSlop) {
                    // The view's own gesture ends here.
                    dragging = true;
                    final MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    // A copy of the event is sent to the view as a cancel so it drops its press or
                    // scroll. The real move is not forwarded while dragging.
                    view.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (dragging) {
                    view.setTranslationY(clamp(downTranslationY + dy));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // The view has already had its cancel, so the up or cancel that ends a drag is
                    // consumed without reaching it.
                    return true;
                }
                break;
            default:
                break;
        }
        // Returning true from onTouch keeps the view from calling its own onTouchEvent, so every
        // event that is not part of a drag is forwarded here by hand.
        view.onTouchEvent(event);
        return true;
    }
}
