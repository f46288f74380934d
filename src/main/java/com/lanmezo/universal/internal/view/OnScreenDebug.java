/*
 * Gathers call and frame statistics from several threads and paints them on a host view as five
 * lines of shadowed text. Callers init() it with the host, bind() a call, and feed it sizes and
 * hit() counts. Every method that touches the shared fields is synchronized, so draw() reads one
 * consistent snapshot. Only enable() asks the host to redraw, so the other updates appear at the
 * host's next onDraw. Before init() there is no host, and enable() changes the flag without any
 * redraw.
 */
package com.lanmezo.universal.internal.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import net.midanex.sdk.Call;

/**
 * Debug text drawn over a producer's view while enabled: the call status, the screen, source and
 * shared sizes, and how many frames were delivered out of those pushed since start(). hit() may be
 * called from any thread; the host view's onDraw calls draw().
 */
public class OnScreenDebug {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View host;
    private boolean enabled;
    private Call call;
    private boolean started;
    private Size screenSize;
    private Size sourceSize;
    private Size sharedSize;
    private int hits;
    private int delivered;

    public OnScreenDebug() {
        paint.setColor(Color.WHITE);
        // The black shadow keeps the white text readable over light video or light pages.
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
    }

    /**
     * host is the view that draws this overlay; the text size follows its screen density.
     */
    public void init(final View host) {
        this.host = host;
        // scaledDensity also follows the user's font scale, so 12 here behaves like 12sp. Until
        // init() the paint keeps its default text size.
        paint.setTextSize(12 * host.getResources().getDisplayMetrics().scaledDensity);
    }

    public synchronized void enable(final boolean enabled) {
        this.enabled = enabled;
        invalidate();
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void bind(final Call call) {
        this.call = call;
    }

    public synchronized void unbind() {
        call = null;
    }

    /**
     * The counts start again from zero at each start.
     */
    public synchronized void start() {
        started = true;
        hits = 0;
        delivered = 0;
    }

    public synchronized void stop() {
        started = false;
    }

    public synchronized void updateScreenSize(final int width, final int height) {
        screenSize = new Size(width, height);
    }

    /**
     * The size of what is shared before it is scaled, for example a picture's own size or a web
     * view's viewport.
     */
    public synchronized void updateSourceSize(final int width, final int height) {
        sourceSize = new Size(width, height);
    }

    /**
     * sharing false drops the shared size from the text.
     */
    public synchronized void updateSharedSize(final int width, final int height, final boolean sharing) {
        sharedSize = sharing ? new Size(width, height) : null;
    }

    /**
     * Counts one pushed frame, and one delivered frame when delivered is true.
     */
    public synchronized void hit(final boolean delivered) {
        // Frames are counted whether or not start() was called. Only start() resets the counts;
        // stop() leaves them as they are.
        hits++;
        if (delivered) {
            this.delivered++;
        }
    }

    public synchronized void draw(final Canvas canvas) {
        if (!enabled) {
            return;
        }
        // The status is read from the bound call at draw time, so it is current on each redraw.
        // Any missing value is shown as a dash.
        final String[] lines = {
                "call " + (call == null ? "-" : call.status()) + (started ? ", started" : ", stopped"),
                "screen " + (screenSize == null ? "-" : screenSize),
                "source " + (sourceSize == null ? "-" : sourceSize),
                "shared " + (sharedSize == null ? "-" : sharedSize),
                "frames " + delivered + "/" + hits
        };
        final float lineHeight = paint.getFontSpacing();
        // Text is placed by its baseline, so starting one line down keeps the first line inside
        // the canvas. With a font spacing of 16, the lines sit at y 16, 32, 48, 64 and 80, with an
        // 8-pixel left margin.
        float y = lineHeight;
        for (final String line : lines) {
            canvas.drawText(line, lineHeight / 2, y, paint);
            y += lineHeight;
        }
    }

    private void invalidate() {
        if (host != null) {
            // postInvalidate is used rather than invalidate because enable() may be called off the
            // UI thread.
            host.postInvalidate();
        }
    }
}
