/*
 * Records finger strokes as one growing path and draws it both on screen and into bitmaps on
 * request. Touch events append lines to the path and set the flags behind hasSignature. Registered
 * listeners hear when a stroke that drew something ends, and when clear() wipes the surface.
 */
package com.lanmezo.universal.internal.proposition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanmezo.universal.internal.util.Ui;

import java.util.ArrayList;
import java.util.List;

/**
 * A surface the user signs on with a finger. Each stroke is kept as lines through the touch
 * points; a disabled view takes no strokes.
 */
public class SignatureView extends View {

    /**
     * onSignatureClear is called from clear() after the path is reset. onSignatureDraw is called
     * when a touch ends and that stroke produced at least one line.
     */
    public interface SignatureListener {
        void onSignatureClear();
        void onSignatureDraw();
    }

    /**
     * Nothing removes listeners and nothing checks for duplicates, so a listener added twice hears
     * each event twice.
     */
    private final List<SignatureListener> listeners = new ArrayList<>();
    /**
     * All strokes share this one Path. Each ACTION_DOWN starts a new subpath with moveTo, so
     * separate strokes are never joined by a line.
     */
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean hasSignature;
    /**
     * Covers the current stroke only: reset on ACTION_DOWN and set on ACTION_MOVE. A tap with no
     * movement leaves it false, so nobody is notified and hasSignature is not set.
     */
    private boolean strokeDrawn;

    public SignatureView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // Round caps and joins give dots at stroke ends and smooth corners where lines meet.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(Ui.dp2px(3, getResources()));
    }

    public void addListener(final SignatureListener listener) {
        listeners.add(listener);
    }

    public void setColor(final int color) {
        paint.setColor(color);
        // The single paint draws the whole path, so a new colour recolours every earlier stroke as
        // well.
        invalidate();
    }

    public void clear() {
        path.reset();
        // strokeDrawn is left alone here because the next ACTION_DOWN resets it.
        hasSignature = false;
        invalidate();
        for (final SignatureListener listener : listeners) {
            listener.onSignatureClear();
        }
    }

    /**
     * True once a stroke has drawn a line, until clear.
     */
    public boolean hasSignature() {
        return hasSignature;
    }

    /**
     * The signature drawn on a new transparent bitmap of the view's size, which the caller owns.
     */
    public Bitmap getBitmap() {
        // Bitmap.createBitmap throws if the view has a zero width or height, as it does before
        // layout. Only the path is drawn, so every pixel outside the strokes stays transparent.
        final Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawPath(path, paint);
        return bitmap;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    /**
     * Listeners hear onSignatureDraw when the finger lifts from a stroke that drew something.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!isEnabled()) {
            // Returning false leaves the event unconsumed, so a disabled view neither draws nor
            // notifies.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path.moveTo(event.getX(), event.getY());
                strokeDrawn = false;
                // The view must claim the down event to be sent the MOVE and UP events that
                // follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                // A move event can batch several earlier positions. Adding each one keeps fast
                // curves smooth instead of cutting straight chords between reported points.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(event.getX(), event.getY());
                hasSignature = true;
                strokeDrawn = true;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture ends the stroke just as a lift does, and keeps what it drew.
            case MotionEvent.ACTION_CANCEL:
                if (strokeDrawn) {
                    for (final SignatureListener listener : listeners) {
                        listener.onSignatureDraw();
                    }
                }
                return true;
            default:
                return false;
        }
    }
}
