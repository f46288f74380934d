/*
 * Keeps remote strokes, local strokes and the remote pointer, all guarded by the object's lock so
 * calls from different threads cannot interleave. Remote events arrive as pointer, draw and drop
 * calls, and local touches arrive as local draw and drop calls. Each side keeps its own stroke in
 * progress, so the two sides never extend each other's lines. The first draw paints remote
 * strokes, then local ones over them, then the pointer dot; the second draw maps the same picture
 * onto a rectangle of another canvas. onSizeChanged rescales everything stored, and erase drops it
 * all.
 */
package com.lanmezo.universal.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;

import com.lanmezo.universal.model.Input;

import java.util.ArrayList;
import java.util.List;

/**
 * The annotations over a shared view: the remote side's strokes, drawn as paths, with a dot where
 * the remote pointer is, and the local user's strokes in the local role's colour. Coordinates are
 * view pixels; a negative coordinate ends the stroke in progress (and hides the remote dot). Calls
 * may come from any thread.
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
    private final Paint localPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The dot radius in pixels, fixed at construction from the screen density: 8 dp, so 16 px at
     * density 2.
     */
    private final float pointerRadius;
    /**
     * Remote strokes in drawing order. The stroke in progress is also the last entry here, so each
     * lineTo on it shows on the next draw.
     */
    private final List<Path> strokes = new ArrayList<>();
    /**
     * The stroke being drawn, null between a drop and the next draw.
     */
    private Path stroke;
    /**
     * Null while the pointer is hidden.
     */
    private PointF pointer;
    private final List<Path> localStrokes = new ArrayList<>();
    /**
     * The local stroke being drawn, null between strokes.
     */
    private Path localStroke;
    /**
     * The last view size from onSizeChanged, 0 until its first call. onSizeChanged uses it as the
     * old size to scale from, and the second draw uses it as the source size.
     */
    private int width;
    private int height;

    public Drawing(final Context context) {
        final float density = context.getResources().getDisplayMetrics().density;
        strokePaint.setStyle(Paint.Style.STROKE);
        // The round cap is what turns a zero-length moveTo/lineTo pair into a visible dot.
        strokePaint.setStrokeWidth(4 * density);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        // This copy is made after the shape is set and before any colour, so the local paint gets
        // the same width, cap and join; configure sets the colours afterwards.
        localPaint.set(strokePaint);
        pointerPaint.setStyle(Paint.Style.FILL);
        pointerRadius = 8 * density;
        // A null role is not HOST, so until configure is called again, remote strokes use the host
        // colour and local ones the guest colour.
        configure(null);
    }

    /**
     * role is the local role: the remote strokes come from the other side, so a host sees them in
     * the guest's colour and anyone else in the host's; local strokes take the other colour.
     */
    public synchronized void configure(final Input.Role role) {
        final int color = role == Input.Role.HOST ? GUEST_COLOR : HOST_COLOR;
        strokePaint.setColor(color);
        pointerPaint.setColor(color);
        localPaint.setColor(role == Input.Role.HOST ? HOST_COLOR : GUEST_COLOR);
    }

    /**
     * Strokes and pointer are scaled with the view, so they stay on what they marked.
     */
    public synchronized void onSizeChanged(final int width, final int height) {
        // The size is only recorded on the first layout or when either size is 0, since scaling to
        // or from 0 would collapse the paths or divide by zero. Example: going from 1000x500 to
        // 500x250 gives sx = sy = 0.5, so a point at (200, 100) moves to (100, 50).
        if (this.width > 0 && this.height > 0 && width > 0 && height > 0) {
            final float sx = (float) width / this.width;
            final float sy = (float) height / this.height;
            final Matrix matrix = new Matrix();
            matrix.setScale(sx, sy);
            for (final Path path : strokes) {
                path.transform(matrix);
            }
            for (final Path path : localStrokes) {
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
        for (final Path path : localStrokes) {
            canvas.drawPath(path, localPaint);
        }
        if (pointer != null) {
            canvas.drawCircle(pointer.x, pointer.y, pointerRadius, pointerPaint);
        }
    }

    /**
     * Draws into dst of another canvas, such as a frame to send or a snapshot: what is drawn at
     * the view's size is scaled to dst. Nothing is drawn before the view's size is known.
     */
    public synchronized void draw(final Canvas canvas, final Rect dst) {
        // The view's size is the divisor of the scale, so before it is known a zero would make the
        // scale infinite.
        if (width <= 0 || height <= 0) {
            return;
        }
        // restoreToCount undoes the translate and the scale, so the caller's canvas is left as it
        // was. Example: a 1000x500 view and a 200x100 dst at (10, 20) give a scale of 0.2, so a
        // point at (500, 250) lands at (110, 70).
        final int saved = canvas.save();
        canvas.translate(dst.left, dst.top);
        canvas.scale((float) dst.width() / width, (float) dst.height() / height);
        draw(canvas);
        canvas.restoreToCount(saved);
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
        // The next valid draw starts a new stroke rather than drawing a line across the gap.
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
        // The end point is added only when it is valid and a stroke is open. The stroke is ended
        // in every case.
        if (movePointer(x, y) && stroke != null) {
            stroke.lineTo(x, y);
        }
        stroke = null;
    }

    /**
     * Starts a local stroke at the point, or continues the one in progress to it.
     */
    public synchronized void performLocalDraw(final float x, final float y) {
        // Unlike the remote calls, the local calls never touch the pointer.
        if (x < 0 || y < 0) {
            localStroke = null;
        } else if (localStroke == null) {
            localStroke = dot(x, y);
        } else {
            localStroke.lineTo(x, y);
        }
    }

    /**
     * Ends the local stroke in progress, and marks the point with a dot.
     */
    public synchronized void performLocalDrop(final float x, final float y) {
        localStroke = null;
        if (x >= 0 && y >= 0) {
            // The returned path is dropped: this dot is a finished stroke of its own, not the
            // current stroke.
            dot(x, y);
        }
    }

    /**
     * Clears every stroke, remote and local, and hides the pointer.
     */
    public synchronized void erase() {
        // The paint colours and the recorded view size are kept.
        strokes.clear();
        stroke = null;
        pointer = null;
        localStrokes.clear();
        localStroke = null;
    }

    /**
     * A new local stroke holding the lone point, which shows as a dot of the stroke's width.
     */
    private Path dot(final float x, final float y) {
        final Path path = new Path();
        path.moveTo(x, y);
        path.lineTo(x, y);
        localStrokes.add(path);
        return path;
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
