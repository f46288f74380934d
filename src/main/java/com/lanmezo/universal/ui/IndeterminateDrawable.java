/*
 * Draws a spinning three-quarter circle. A ValueAnimator runs from 0 to 360 degrees once per
 * second without end, and each frame stores the angle and invalidates; draw() then strokes an arc
 * from that angle inside the bounds. The constructor takes the colour from the Builder and derives
 * the size and stroke width from screen density. While the animator is not started, draw() paints
 * nothing, so stop() leaves the drawable empty.
 */
package com.lanmezo.universal.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

/**
 * Indeterminate progress: an arc turning around the centre while running, nothing while stopped.
 * Built with Builder; start() and stop() must run on the main thread.
 */
public class IndeterminateDrawable extends Drawable implements Animatable {
    private static final long TURN_MILLIS = 1000;
    private static final float SWEEP_DEGREES = 270;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private final int size;
    /**
     * One full turn per animator cycle; with the linear interpolator the angle grows evenly, e.g.
     * 250 ms in gives 90 degrees.
     */
    private final ValueAnimator animator = ValueAnimator.ofFloat(0, 360);
    private float rotation;

    private IndeterminateDrawable(final Context context, final int color) {
        final float density = context.getResources().getDisplayMetrics().density;
        // 48 density-independent pixels: at a density of 2.0 that is 96 px, reported as both
        // intrinsic width and height.
        size = Math.round(48 * density);
        paint.setStyle(Paint.Style.STROKE);
        // A 4 dp stroke, so 8 px at density 2.0; draw() insets the arc by half of it.
        paint.setStrokeWidth(4 * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        animator.setDuration(TURN_MILLIS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation) {
                rotation = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
    }

    /**
     * Starting a running drawable does nothing.
     */
    @Override
    public void start() {
        if (!animator.isStarted()) {
            animator.start();
        }
    }

    @Override
    public void stop() {
        // cancel() makes isStarted() false, and the invalidate lets the next draw() clear the arc.
        animator.cancel();
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return animator.isStarted();
    }

    @Override
    public void draw(final Canvas canvas) {
        if (!isRunning()) {
            return;
        }
        // The stroke is kept inside the bounds.
        final float inset = paint.getStrokeWidth() / 2;
        arc.set(getBounds());
        arc.inset(inset, inset);
        // Canvas angles start at three o'clock, so subtracting 90 starts the arc at twelve when
        // rotation is 0; it then sweeps 270 degrees clockwise, and useCenter false leaves an open
        // stroke.
        canvas.drawArc(arc, rotation - 90, SWEEP_DEGREES, false, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(final int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(final ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because most of the bounds stay transparent around the arc.
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private final Context context;
        /**
         * Left at 0 if color() is never called, which is a fully transparent colour int.
         */
        private int color;

        public Builder(final Context context) {
            this.context = context;
        }

        /**
         * A colour int (not a resource id).
         */
        public Builder color(final int color) {
            this.color = color;
            return this;
        }

        public IndeterminateDrawable build() {
            return new IndeterminateDrawable(context, color);
        }
    }
}
