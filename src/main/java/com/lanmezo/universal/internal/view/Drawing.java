package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.lanmezo.universal.model.Input;

import java.util.ArrayList;
import java.util.List;

/**
 * The remote side's annotations over a shared view: strokes drawn as paths, and a dot where the
 * remote pointer is. Coordinates are view pixels; a negative coordinate ends the stroke in
 * progress and hides the dot. Calls may come from any thread.
 */
public class Drawing {
    /**
     * Strokes drawn by a guest, seen by the host.
     */
    private static final int GUEST_COLOR = Color.rgb(0xE5, 0x39, 0x35);
    /**
     * Strokes drawn by the host or agent, seen by a guest or attendee.
     */
    private static final int HOST_COLOR = Color.rgb(0x1E, 0x88, 0xE5);

    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float pointerRadius;
    private final List<Path> strokes = new ArrayList<>();
    /**
     * The stroke being drawn, null between a drop and the next draw.
     */
    private Path stroke;
    /**
     * Null while the pointer is hidden.
     */
    private PointF pointer;
    private int width;
    private int height;

    public Drawing(final Context context) {
        final float density = context.getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4 * density);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        pointerPaint.setStyle(Paint.Style.FILL);
        pointerRadius = 8 * density;
        configure(null);
    }

    /**
     * role is the local role: the strokes come from the other side, so a host sees them in the
     * guest's colour and anyone else in the host's.
     */
    public synchronized void configure(final Input.Role role) {
        final int color = role == Input.Role.HOST ? GUEST_COLOR : HOST_COLOR;
        strokePaint.setColor(color);
        pointerPaint.setColor(color);
    }

    /**
     * Strokes and pointer are scaled with the view, so they stay on what they marked.
     */
    public synchronized void onSizeChanged(final int width, final int height) {
        if (this.width > 0 && this.height > 0 && width > 0 && height > 0) {
            final float sx = (float) width / this.width;
            final float sy = (float) height / this.height;
            final Matrix matrix = new Matrix();
            matrix.setScale(sx, sy);
            for (final Path path : strokes) {
                path.transform(matrix);
            }
            if (pointer != null) {
                pointer.set(pointer.x * sx, pointer.y * sy);
            }
        }
        this.width = width;
        this.height = height;
    }

    public synchronized void draw(final Canvas canvas) {
        for (final Path path : strokes) {
            canvas.drawPath(path, strokePaint);
        }
        if (pointer != null) {
            canvas.drawCircle(pointer.x, pointer.y, pointerRadius, pointerPaint);
        }
    }

    /**
     * Moves the pointer without drawing.
     */
    public synchronized void performRemotePointer(final float x, final float y) {
        movePointer(x, y);
    }

    /**
     * Starts a stroke at the point, or continues the one in progress to it.
     */
    public synchronized void performRemoteDraw(final float x, final float y) {
        if (!movePointer(x, y)) {
            stroke = null;
            return;
        }
        if (stroke == null) {
            stroke = new Path();
            stroke.moveTo(x, y);
            // A lone point still shows, as a dot of the stroke's width.
            stroke.lineTo(x, y);
            strokes.add(stroke);
        } else {
            stroke.lineTo(x, y);
        }
    }

    /**
     * Ends the stroke in progress at the point.
     */
    public synchronized void performRemoteDrop(final float x, final float y) {
        if (movePointer(x, y) && stroke != null) {
            stroke.lineTo(x, y);
        }
        stroke = null;
    }

    /**
     * Clears every stroke and hides the pointer.
     */
    public synchronized void erase() {
        strokes.clear();
        stroke = null;
        pointer = null;
    }

    /**
     * Returns false, with the pointer hidden, for a negative coordinate.
     */
    private boolean movePointer(final float x, final float y) {
        if (x < 0 || y < 0) {
            pointer = null;
            return false;
        }
        pointer = new PointF(x, y);
        return true;
    }
}
