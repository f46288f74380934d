/*
 * Exercises MyScreenshareProducerImageView laid out at 400x300 inside a real activity. setUp
 * connects through Rtcc, creates a call to agent1 and has the far side answer it. Assertions read
 * what the far side received: frames on its screenshare sink, and in-band messages that sent()
 * decodes through DataChannelAction and DataChannelParser into names with points given as
 * fractions of the view. until pumps the main looper for work the view finishes later, such as
 * image loading. tearDown disconnects and tears down Glide so no call or image state carries into
 * the next test.
 */
package com.lanmezo.universal.internal.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.DataChannelParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.Sink;

/**
 * The shared image on a 400x300 view during an ACTIVE call: what it pushes and sends, and the
 * touch rules of LocalTouchEventListener seen through its in-band messages.
 */
@RunWith(RobolectricTestRunner.class)
public class MyScreenshareProducerImageViewTest {

    /** Records the paths drawn. */
    private static final class RecordingCanvas extends Canvas {
        /**
         * Holds the bounds of each path in draw order; a straight horizontal stroke gives a
         * rectangle of zero height.
         */
        final List<RectF> paths = new ArrayList<>();

        RecordingCanvas() {
            // Sized like the view, so the recorded bounds are in view pixels.
            super(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawPath(final Path path, final Paint paint) {
            final RectF bounds = new RectF();
            // Exact bounds are asked for, so the rectangle follows the stroke's points rather than
            // curve control points.
            path.computeBounds(bounds, true);
            paths.add(bounds);
        }
    }

    private Activity activity;
    private MyScreenshareProducerImageView view;
    private Call call;

    @Before
    public void setUp() {
        Rtcc.instance().connect("u1", "U1");
        call = Rtcc.instance().call().create("agent1", null);
        Rtcc.instance().farSide().answer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new MyScreenshareProducerImageView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 300));
        // Runs the layout pass so the view has its 400x300 size before touches are turned into
        // fractions.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        Rtcc.instance().disconnect();
        Glide.tearDown();
    }

    /**
     * Runs the main looper, with the clock, until the condition holds.
     */
    private static void until(final java.util.concurrent.Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("Condition not met");
            }
            // Advancing the looper's clock by 50 ms lets delayed posts come due; the short sleep
            // gives background threads time to post results. The loop fails after 5 s of wall
            // time.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    /**
     * The in-band messages sent, with the points of POINTER, DRAW and DROP as fractions.
     */
    private static List<String> sent() {
        final List<String> sent = new ArrayList<>();
        for (final byte[] data : Rtcc.instance().farSide().inBand()) {
            final DataChannelAction.Wrapper wrapper = new DataChannelAction.Wrapper();
            final DataChannelAction action = DataChannelAction.valueOf(data, wrapper);
            final DataChannelParser.Pointer point = DataChannelParser.Pointer.parse(wrapper.extra);
            // Messages with no point, such as STARTED_PICTURE, are listed by name only.
            sent.add(point == null ? action.name()
                    : String.format(Locale.US, "%s %.2f,%.2f", action, point.x, point.y));
        }
        return sent;
    }

    private boolean touch(final int action, final float x, final float y) {
        // Builds a single-pointer event with down and event time 0 and returns whether the view
        // consumed it.
        return view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static void idleLongPress() {
        // One millisecond past the long-press timeout, so a pending long-press check is sure to
        // run.
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 1, TimeUnit.MILLISECONDS);
    }

    @Test
    public void chosenImageIsPushedToTheScreenshareSinkBetweenStartedAndStopped() throws Exception {
        final File file = new File(activity.getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(2400, 1800, BufferedImage.TYPE_INT_RGB), "png", file);
        // The view is made the call's screenshare producer before loadUri, so the decoded picture
        // goes to the far side's sink.
        call.screenshare().producer(view);
        view.loadUri(Uri.fromFile(file), true);
        final Sink.Screenshare sink = Rtcc.instance().farSide().screenshare();
        until(() -> sink.frames() > 0);

        // 4,320,000 pixels are scaled down to at most 2,073,600 with the picture's ratio.
        assertEquals(1662, sink.lastWidth());
        // Worked: the scale factor is sqrt(2073600 / 4320000), about 0.693, and 2400 times that is
        // about 1662.8, which truncates to the 1662 asserted above.
        assertEquals(4 / 3f, sink.lastWidth() / (float) sink.lastHeight(), 0.01f);
        assertTrue(sink.lastWidth() * sink.lastHeight() <= 2073600);
        assertEquals(Arrays.asList("STARTED_PICTURE"), sent());
        // No looper run is needed here, so STOPPED_PICTURE is sent during unloadUri itself.
        view.unloadUri();
        assertEquals(Arrays.asList("STARTED_PICTURE", "STOPPED_PICTURE"), sent());
    }

    @Test
    public void imageThatCannotBeLoadedIsUnloadedWithTheStoppedAcknowledgement() throws Exception {
        call.screenshare().producer(view);
        view.loadUri(Uri.fromFile(new File(activity.getCacheDir(), "missing.png")), true);
        // A missing file still announces STARTED_PICTURE first. The failed load then unloads the
        // picture, which gives exactly two messages and no frames.
        until(() -> sent().size() == 2);
        assertEquals(Arrays.asList("STARTED_PICTURE", "STOPPED_PICTURE"), sent());
        assertEquals(0, Rtcc.instance().farSide().screenshare().frames());
    }

    @Test
    public void remoteDrawMarksTheDrawingUntilErased() {
        call.screenshare().producer(view);
        // Far-side pointer messages carry fractions and an action code. Here code 1 adds to a
        // remote drawing and code 15 at 365 erases it. Each call returns true, which the test
        // checks.
        assertTrue(Rtcc.instance().farSide().pointer(0.5f, 0.5f, 1));
        assertTrue(Rtcc.instance().farSide().pointer(0.75f, 0.5f, 1));
        final RecordingCanvas drawn = new RecordingCanvas();
        view.draw(drawn);
        // Worked: 0.5,0.5 and 0.75,0.5 on 400x300 map to (200,150) and (300,150), so one path
        // spans x 200 to 300 at y 150.
        assertEquals(Arrays.asList(new RectF(200, 150, 300, 150)), drawn.paths);

        assertTrue(Rtcc.instance().farSide().pointer(0, 0, 15));
        final RecordingCanvas erased = new RecordingCanvas();
        view.draw(erased);
        assertTrue(erased.paths.isEmpty());
    }

    @Test
    public void localStrokeIsDrawnAndSentEndingWithTheEndOfStrokePoint() {
        // No producer is set in this test, yet touches still draw locally and send DRAW messages.
        touch(MotionEvent.ACTION_DOWN, 100, 150);
        touch(MotionEvent.ACTION_MOVE, 200, 150);
        touch(MotionEvent.ACTION_MOVE, 300, 150);
        touch(MotionEvent.ACTION_UP, 300, 150);
        idleLongPress();

        // Worked: x 100, 200 and 300 over a width of 400 give 0.25, 0.50 and 0.75, and y 150 over
        // 300 gives 0.50. ACTION_UP repeats the last point, then -1,-1 closes the stroke. The idle
        // after UP proves no DROP follows a stroke.
        assertEquals(Arrays.asList("DRAW 0.25,0.50", "DRAW 0.50,0.50", "DRAW 0.75,0.50", "DRAW 0.75,0.50",
                "DRAW -1.00,-1.00"), sent());
        final RecordingCanvas drawn = new RecordingCanvas();
        view.draw(drawn);
        assertEquals(Arrays.asList(new RectF(100, 150, 300, 150)), drawn.paths);
    }

    @Test
    public void pressWithinTheSlopDropsAfterTheLongPressTimeout() {
        // A press on the left edge is left to the view, and drops nothing.
        assertFalse(touch(MotionEvent.ACTION_DOWN, 0, 150));
        idleLongPress();
        assertTrue(sent().isEmpty());

        final boolean[] longClicked = new boolean[1];
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                longClicked[0] = true;
                return true;
            }
        });
        // The move is exactly slop in both axes, which still counts as a press. So no DRAW is
        // sent, and after the timeout the view drops at the down point, 100,150, which is
        // 0.25,0.50.
        final int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        assertTrue(touch(MotionEvent.ACTION_DOWN, 100, 150));
        touch(MotionEvent.ACTION_MOVE, 100 + slop, 150 - slop);
        idleLongPress();
        touch(MotionEvent.ACTION_UP, 100 + slop, 150 - slop);

        assertEquals(Arrays.asList("DROP 0.25,0.50"), sent());
        // Sending the DROP does not keep the view's own OnLongClickListener from running.
        assertTrue(longClicked[0]);
    }

    @Test
    public void secondFingerEndsTheStrokeAndTheNextStartsFromItsOwnSlop() {
        final int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        touch(MotionEvent.ACTION_DOWN, 100, 150);
        touch(MotionEvent.ACTION_MOVE, 200, 150);
        final MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(),
                new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        final MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = 200;
        coords[0].y = 150;
        coords[1].x = 300;
        coords[1].y = 150;
        // ACTION_POINTER_DOWN for pointer index 1, with two pointers and the second at 300,150.
        // The view consumes it and closes the open stroke with -1,-1.
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN
                | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0)));
        // After the stroke ends, this move sets the origin of the next stroke. A move of exactly
        // slop from it starts nothing; the move to 300 exceeds slop, so the new stroke sends its
        // origin 0.50,0.50 and then 0.75,0.50.
        touch(MotionEvent.ACTION_MOVE, 200, 150);
        touch(MotionEvent.ACTION_MOVE, 200 + slop, 150);
        touch(MotionEvent.ACTION_MOVE, 300, 150);
        idleLongPress();

        assertEquals(Arrays.asList("DRAW 0.25,0.50", "DRAW 0.50,0.50", "DRAW -1.00,-1.00",
                "DRAW 0.50,0.50", "DRAW 0.75,0.50"), sent());
    }
}
