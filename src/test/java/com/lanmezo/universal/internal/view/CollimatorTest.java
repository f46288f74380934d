/*
 * Tests Collimator, attached to a plain View in setUp, by drawing it onto a canvas subclass that
 * keeps the last rectangle and paint passed to drawRect. Each test sets ratio, safeArea or show,
 * then calls updateRect with the view size before reading isValid or drawing. That order matters
 * because the frame is computed in updateRect from whatever settings were made before it.
 */
package com.lanmezo.universal.internal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.lanmezo.universal.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CollimatorTest {

    /** Records the framed rectangle and its outline paint. */
    private static final class RecordingCanvas extends Canvas {
        Rect frame;
        Paint framePaint;

        RecordingCanvas() {
            // The bitmap is the same 1080x1920 size passed to updateRect, so the recorded frame is
            // in the same pixel space.
            super(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRect(final Rect r, final Paint paint) {
            // Copies the rectangle so that later changes to the caller's instance do not alter
            // what was recorded.
            frame = new Rect(r);
            framePaint = paint;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final Collimator collimator = new Collimator();

    @Before
    public void setUp() {
        collimator.init(new View(context));
    }

    @Test
    public void frameKeepsTheRatioInsideTheSafeAreaWithTheResourcesPaint() {
        // A negative ratio is accepted and read back as its magnitude, 1.5, at 172.
        collimator.ratio(-1.5f);
        collimator.safeArea(0.1f);
        collimator.updateRect(1080, 1920);
        collimator.show(true);
        final RecordingCanvas canvas = new RecordingCanvas();
        collimator.draw(canvas);

        assertEquals(1.5f, collimator.ratio(), 0f);
        // Worked: a 0.1 safe area takes 108 px from each side of 1080, leaving a width of 864.
        // Then 864 / 1.5 gives a height of 576, centred in 1920 as top (1920 - 576) / 2 = 672 and
        // bottom 672 + 576 = 1248.
        assertEquals(new Rect(108, 672, 972, 1248), canvas.frame);
        assertEquals(ContextCompat.getColor(context, R.color.universal_collimator_edge), canvas.framePaint.getColor());
        assertEquals(context.getResources().getDimension(R.dimen.universal_collimator_edge_stroke_width),
                canvas.framePaint.getStrokeWidth(), 0f);
    }

    @Test
    public void nothingIsDrawnWhileHiddenOrInvalid() {
        collimator.ratio(1.5f);
        collimator.updateRect(1080, 1920);
        final RecordingCanvas hidden = new RecordingCanvas();
        collimator.draw(hidden);
        // Valid but not shown: isValid ignores visibility, while draw needs both, so nothing is
        // recorded.
        assertTrue(collimator.isValid());
        assertEquals(null, hidden.frame);

        collimator.show(true);
        // A 0.5 safe area takes 540 px from each side of 1080, leaving zero width, so the frame is
        // invalid.
        collimator.safeArea(0.5f);
        collimator.updateRect(1080, 1920);
        assertFalse(collimator.isValid());

        collimator.safeArea(0f);
        // A zero ratio is invalid even with no safe area, and an invalid frame is not drawn even
        // though show(true) is still in effect.
        collimator.ratio(0f);
        collimator.updateRect(1080, 1920);
        assertFalse(collimator.isValid());
        final RecordingCanvas invalid = new RecordingCanvas();
        collimator.draw(invalid);
        assertEquals(null, invalid.frame);
    }
}
