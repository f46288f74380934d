/*
 * Wraps ScaleGestureDetector to keep a pinch zoom factor clamped to 1..5 and report it to the
 * callback normalized to 0..1. Reports happen at gesture begin and end, and during the gesture at
 * most once per 60 ms, so the end report carries the final value.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

class MyScaleGestureDetector {
    interface OnScaleCallback {
        void onScale(float zoom);
    }

    private final OnScaleCallback callback;
    private final ScaleGestureDetector detector;
    private final float MIN = 1f, MAX = 5f;
    private float scaleFactor = MIN;
    private long time;

    MyScaleGestureDetector(Context context, OnScaleCallback callback) {
        this.callback = callback;
        detector = new ScaleGestureDetector(context, new MySimpleOnScaleGestureListener());
    }

    void reset() {
        scaleFactor = MIN;
    }

    /**
     * Maps a normalized zoom to the factor, e.g. 0.5 gives 1 + 0.5 * 4 = 3.
     */
    void configure(float zoom) {
        this.scaleFactor = MIN + zoom * (MAX - MIN);
    }

    boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    boolean isInProgress() {
        return detector.isInProgress();
    }

    private void callback() {
        // Inverse of configure: factor 3 reports (3 - 1) / 4 = 0.5.
        callback.onScale((scaleFactor - MIN) / (MAX - MIN));
        time = System.currentTimeMillis();
    }

    private class MySimpleOnScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private final float EPSILON = 0.025f;
        private final long DELTA = 60;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            final float factor = detector.getScaleFactor();
            // Returning false for changes under 2.5% lets the detector keep accumulating until the
            // change is large enough.
            if (Math.abs(factor - 1) < EPSILON) {
                return false;
            }
            // Example: 4.8 times a factor of 1.1 gives 5.28, which clamps to 5.
            final float value = Math.max(MIN, Math.min(scaleFactor * factor, MAX));
            if (scaleFactor != value) {
                final long now = System.currentTimeMillis();
                scaleFactor = value;
                // The new value is stored even when the report is skipped.
                if (now - time > DELTA) {
                    callback();
                }
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            callback();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            callback();
            super.onScaleEnd(detector);
        }
    }
}
