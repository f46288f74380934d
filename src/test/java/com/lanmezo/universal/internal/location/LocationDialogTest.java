/*
 * Drives the location request dialog on an open call screen. The far side sends RTCCSTARTLOCATION
 * in band, the main looper is idled so the dialog shows, one of its buttons is clicked, and the
 * last in-band message sent back is read as the reply. The MockApi rule supplies the session that
 * CallScreen.open needs, so answer only works after the screen is open.
 */
package com.lanmezo.universal.internal.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.lanmezo.universal.agent.MockApi;
import com.lanmezo.universal.internal.ui.CallScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import net.midanex.sdk.Rtcc;

@RunWith(RobolectricTestRunner.class)
public class LocationDialogTest {

    @Rule
    public final MockApi api = new MockApi();

    /**
     * The far side asks for the location and the user answers with button.
     */
    private static String answer(final int button) {
        Rtcc.instance().farSide().deliverInBand("RTCCSTARTLOCATION".getBytes());
        // Showing the dialog is posted to the main looper, so it must run before getLatestDialog
        // is read.
        ShadowLooper.idleMainLooper();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Back presses and outside taps cannot dismiss it without an answer.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
        // Only the newest in-band message is the reply, so earlier messages of the same call do
        // not change the result.
        final List<byte[]> sent = Rtcc.instance().farSide().inBand();
        return new String(sent.get(sent.size() - 1));
    }

    @Test
    public void remoteRequestIsAnsweredAndAYesGoesOnWithTheChecks() throws Exception {
        CallScreen.open(api, "", "");

        // A refusal goes out as RTCCMSGLOCATION11 and acceptance as RTCCMSGLOCATION12. Both
        // requests come within the same call, so after a refusal the dialog can be asked for
        // again.
        assertEquals("RTCCMSGLOCATION11", answer(DialogInterface.BUTTON_NEGATIVE));
        assertEquals("RTCCMSGLOCATION12", answer(DialogInterface.BUTTON_POSITIVE));
        // Without Play services, as here, its own dialog offers to get it, and nothing starts.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
