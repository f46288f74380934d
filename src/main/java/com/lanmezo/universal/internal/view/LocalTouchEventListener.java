/*
 * Turns hover and single-finger touch events on a view into normalized pointer, draw and drop
 * callbacks on that same view, which must implement OnLocalTouchEventCallback. Coordinates are
 * scaled to the 0..1 range of the view, or remapped through an optional rectangle. A touch that
 * stays within the touch slop schedules a drop after the long-press timeout. Leaving the slop
 * cancels the drop and starts a draw stroke, which ends with a forced (-1, -1) draw. Pointer and
 * draw callbacks share one 30 ms throttle timestamp.
 */
package com.lanmezo.universal.internal.view;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.ref.WeakReference;

/*
 * Handles local touch and hover events. This class converts them to
 * local coordinates and sends them back to the owner.
 */
public class LocalTouchEventListener implements View.OnHoverListener, View.OnTouchListener {

    public interface OnLocalTouchEventCallback {
        void onLocalDraw(float x, float y, boolean force);

        void onLocalDrop(float x, float y);

        void onLocalPointer(float x, float y, boolean force);
    }

    private final OnLocalTouchEventCallback listener;
    private final WeakReference<View> view;
    private final int touchSlop, dropTimeout;
    private long lastPointerSent;
    private Runnable scheduledDrop;
    /**
     * Scratch buffer for remapped coordinates, reused by every handler, plus the raw pixel and
     * remapped positions where the current stroke began.
     */
    private final float[] coordinatesRemapped = new float[2],
            initialCoordinatesRaw = new float[2],
            initialCoordinatesRemapped = new float[2];
    /**
     * alreadyExitTouchSlop marks an active draw stroke; resetInitialCoordinates asks the next
     * single-pointer event to rebase the stroke start after a multi-finger interruption.
     */
    private boolean alreadyExitTouchSlop, resetInitialCoordinates;

    private final RectF rect;

    public LocalTouchEventListener(View view) {
        this.view = new WeakReference<>(view);
        // The cast throws ClassCastException unless the view implements OnLocalTouchEventCallback.
        this.listener = (OnLocalTouchEventCallback) view;
        this.dropTimeout = ViewConfiguration.getLongPressTimeout();
        this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        // Without a rectangle, coordinates are divided by the view size and clamped to 0..1.
        this.rect = null;
    }

    public LocalTouchEventListener(View view, RectF rect) {
        this.view = new WeakReference<>(view);
        this.listener = (OnLocalTouchEventCallback) view;
        this.dropTimeout = ViewConfiguration.getLongPressTimeout();
        this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        this.rect = rect;
    }

    /*
     * Hover events: moving a pointer over the view without touching it.
     */
    @Override
    public boolean onHover(View view, MotionEvent event) {
        final float x, y;
        if (rect == null) {
            // Example: x 150 in a 300-pixel-wide view gives 0.5; x -20 clamps to 0.
            x = Math.max(0f, Math.min(1f, event.getX() / view.getWidth()));
            y = Math.max(0f, Math.min(1f, event.getY() / view.getHeight()));
        } else {
            ViewUtils.remapLocalCoordinates(coordinatesRemapped, event.getX(), event.getY(), rect);
            x = coordinatesRemapped[0];
            y = coordinatesRemapped[1];
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_HOVER_ENTER:
                sendPointer(x, y, true);
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
                sendPointer(x, y, false);
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                // (-1, -1) is sent forced to tell the owner the pointer has left.
                sendPointer(-1f, -1f, true);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Feeds touch events through the hover path, so a finger acts as a hovering pointer: down
     * enters, move updates are throttled, and up or cancel leaves.
     */
    public boolean onHoverFake(View view, MotionEvent event) {
        final float x, y;
        if (rect == null) {
            x = Math.max(0f, Math.min(1f, event.getX() / view.getWidth()));
            y = Math.max(0f, Math.min(1f, event.getY() / view.getHeight()));
        } else {
            ViewUtils.remapLocalCoordinates(coordinatesRemapped, event.getX(), event.getY(), rect);
            x = coordinatesRemapped[0];
            y = coordinatesRemapped[1];
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                sendPointer(x, y, true);
                break;
            case MotionEvent.ACTION_MOVE:
                sendPointer(x, y, false);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                sendPointer(-1f, -1f, true);
                break;
            default:
                return false;
        }
        return true;
    }


    /*
     * Single-finger touches schedule a drop on long press, or start a draw once the finger
     * leaves the touch slop.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // A second finger aborts any pending drop and ends an active stroke; ACTION_POINTER_UP
        // still reports two pointers, so it lands here too.
        if (event.getPointerCount() > 1) {
            // cancel the current touch, if any
            // set the flag to reset the initial coordinates and stop the draw
            this.resetInitialCoordinates = true;
            cancelDrop();
            if (alreadyExitTouchSlop) {
                // cancel the previous draw
                sendDraw(-1f, -1f, true);
            }
            return true;
        }
        final float x = event.getX(), y = event.getY();
        final float sx, sy;
        if (rect == null) {
            sx = Math.max(0f, Math.min(1f, x / view.getWidth()));
            sy = Math.max(0f, Math.min(1f, y / view.getHeight()));
        } else {
            ViewUtils.remapLocalCoordinates(coordinatesRemapped, x, y, rect);
            sx = coordinatesRemapped[0];
            sy = coordinatesRemapped[1];
        }
        // The first single-pointer event after a multi-finger phase rebases the start position, so
        // the remaining finger must cross the slop again before drawing, and no drop is scheduled
        // since there is no ACTION_DOWN.
        if (resetInitialCoordinates) {
            alreadyExitTouchSlop = false;
            resetInitialCoordinates = false;
            initialCoordinatesRaw[0] = x;
            initialCoordinatesRaw[1] = y;
            initialCoordinatesRemapped[0] = sx;
            initialCoordinatesRemapped[1] = sy;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false leaves the down event unconsumed. With no rectangle, a touch at
                // x 0 gives sx 0 and is rejected.
                if (sx <= 0f || sy <= 0f) {
                    // touch starts on or outside the left/top edge of the area
                    return false;
                }
                alreadyExitTouchSlop = false;
                initialCoordinatesRaw[0] = x;
                initialCoordinatesRaw[1] = y;
                initialCoordinatesRemapped[0] = sx;
                initialCoordinatesRemapped[1] = sy;
                scheduleDrop(sx, sy);
                break;
            case MotionEvent.ACTION_MOVE:
                // Distance is the larger of the raw pixel offsets on each axis. Example: slop 8,
                // start (100, 100), move to (105, 109): max(5, 9) = 9 > 8, so the stroke starts.
                if (!alreadyExitTouchSlop && Math.max(Math.abs(x - initialCoordinatesRaw[0]), Math.abs(y - initialCoordinatesRaw[1])) > touchSlop) {
                    // cancel the drop, move away
                    cancelDrop();
                    // draw from initial coordinates
                    sendDraw(initialCoordinatesRemapped[0], initialCoordinatesRemapped[1], true);
                    // then draw the actual move
                    sendDraw(sx, sy, true /*immediate*/);
                    // remember we moved
                    alreadyExitTouchSlop = true;
                } else if (alreadyExitTouchSlop) {
                    // continue the drawing
                    sendDraw(sx, sy, false);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release before the long-press timeout cancels the drop; a stroke gets a forced
                // final point, then the (-1, -1) end marker.
                cancelDrop();
                if (alreadyExitTouchSlop) {
                    sendDraw(sx, sy, true);
                    sendDraw(-1f, -1f, true);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Replaces any pending drop; the coordinates are captured, already normalized, at touch-down.
     * If the view has been collected, nothing is posted.
     */
    private void scheduleDrop(final float x, final float y) {
        cancelDrop();
        scheduledDrop = new Runnable() {
            @Override
            public void run() {
                listener.onLocalDrop(x, y);
            }
        };
        final View view = this.view.get();
        if (view != null) {
            view.postDelayed(scheduledDrop, dropTimeout);
        }
    }

    private void cancelDrop() {
        if (scheduledDrop != null) {
            final View view = this.view.get();
            if (view != null) {
                view.removeCallbacks(scheduledDrop);
            }
            scheduledDrop = null;
        }
    }

    // non-forced events are flagged as sendable at most once every 30 ms
    private void sendPointer(float x, float y, boolean force) {
        // Forced calls neither check nor update the shared timestamp. Example: last sent at 1000
        // ms, a move at 1020 is passed with false, and one at 1031 is passed with true and becomes
        // the new timestamp.
        boolean okToSend = force || (System.currentTimeMillis() - this.lastPointerSent > 30);
        // The listener is called every time; okToSend only tells it whether to forward this
        // update.
        this.listener.onLocalPointer(x, y, okToSend);
        if (!force && okToSend) {
            this.lastPointerSent = System.currentTimeMillis();
        }
    }

    private void sendDraw(float x, float y, boolean force) {
        // Uses the same throttle as sendPointer and shares lastPointerSent with it, so hover
        // pointer and draw updates limit each other.
        boolean okToSend = force || (System.currentTimeMillis() - this.lastPointerSent > 30);
        this.listener.onLocalDraw(x, y, okToSend);
        if (!force && okToSend) {
            this.lastPointerSent = System.currentTimeMillis();
        }
    }
}
