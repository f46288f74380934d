/*
 * Covers sharing a picture from the call screen, first as the far side asks with SELECTMEDIA and
 * then from the SHARE_MEDIA button. The share dialog is a fragment found by its tag, a choice in
 * it opens a content picker, and the picked file feeds the call's screenshare until SHARE_STOP
 * ends it. The SHARE_PROMPT_DISPLAYED extra of the call parameters tracks whether the dialog is
 * up, and each step's reply to the far side is checked with lastInBand.
 */
package com.lanmezo.universal.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.lanmezo.universal.R;
import com.lanmezo.universal.agent.MockApi;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.Sink;

/**
 * Sharing a picture from the call screen, as the far side or the user asks for it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    @Rule
    public final MockApi api = new MockApi();

    /**
     * Glide keeps its state between tests, so it is torn down after each one.
     */
    @After
    public void tearDown() {
        Glide.tearDown();
    }

    private static String lastInBand() {
        final List<byte[]> sent = Rtcc.instance().farSide().inBand();
        return new String(sent.get(sent.size() - 1));
    }

    private static AlertDialog shown(final CallActivity screen) {
        // Idles the main looper first so the fragment transaction that shows the dialog has been
        // committed.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ((DialogFragment) screen.getFragmentManager().findFragmentByTag("ShareDialog")).getDialog();
    }

    @Test
    public void pictureChosenInTheDialogIsSharedUntilStopped() throws Exception {
        // The local bar holds SHARE_STOP then SHARE_MEDIA.
        final CallActivity screen = CallScreen.open(api, "6", "");
        final Call call = Rtcc.instance().call().get();
        final ViewGroup bar = (ViewGroup) screen.findViewById(R.id.universal_call_local_bar);

        Rtcc.instance().farSide().deliverInBand("RTCCSELECTMEDIA".getBytes());
        assertEquals("RTCCSELECTINGMEDIA", lastInBand());
        final AlertDialog dialog = shown(screen);
        // The flag is set while the dialog is shown and cleared once a choice is made.
        assertTrue(call.parameters().extras().getBoolean("SHARE_PROMPT_DISPLAYED"));
        // Item 1 is the picture choice, answered with SELECTINGPICTURE.
        dialog.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals("RTCCSELECTINGPICTURE", lastInBand());
        assertFalse(call.parameters().extras().getBoolean("SHARE_PROMPT_DISPLAYED"));

        final File file = new File(screen.getCacheDir(), "picture.png");
        // A blank 400x300 PNG in the cache directory serves as the picked picture.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", file);
        final Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picker's result carries the file URI, as a real content picker would.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("RTCCSTARTEDPICTURE", lastInBand());
        assertTrue(bar.getChildAt(0).isEnabled());
        // While a picture is shared, SHARE_STOP is enabled and SHARE_MEDIA is disabled.
        assertFalse(bar.getChildAt(1).isEnabled());
        final Sink.Screenshare sink = Rtcc.instance().farSide().screenshare();
        api.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each poll idles the main looper for 50 ms so the share can produce frames, until
                // the far side's sink has received one.
                ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
                return sink.frames() > 0;
            }
        });
        // The received frame keeps the picture's 400 px width.
        assertEquals(400, sink.lastWidth());

        bar.getChildAt(0).performClick();
        assertEquals("RTCCSTOPPEDPICTURE", lastInBand());
        assertEquals(null, call.screenshare().producer());

        // The SHARE_MEDIA button asks too; cancelling is told to the far side.
        bar.getChildAt(1).performClick();
        // Cancelling the dialog is reported with CANCELLEDMEDIA once the main looper has run.
        shown(screen).cancel();
        ShadowLooper.idleMainLooper();
        assertEquals("RTCCCANCELLEDMEDIA", lastInBand());
    }
}
