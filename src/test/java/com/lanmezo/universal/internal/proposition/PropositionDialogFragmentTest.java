/*
 * Runs a real guest session against an ApiServer seeded with SEED, then delivers a proposition in
 * band so the call screen shows its dialog, and drives that dialog's buttons. Each test reads the
 * requests the server received to check what the dialog sent, and until polls a condition while
 * idling the main looper, since the dialog's network replies come back from other threads. The
 * fragment tag is PropositionDialogFragment_ followed by the proposition id, which is how a closed
 * dialog is detected.
 */
package com.lanmezo.universal.internal.proposition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanmezo.api.ApiServer;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.ui.CallScreen;
import com.lanmezo.universal.internal.util.CallParameters;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

/**
 * The dialog over a running call, shown as the call screen shows an incoming proposition, with
 * the API stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
public class PropositionDialogFragmentTest {
    /**
     * Server state at start: reference REF1 has usecase 12 with a proposition template whose
     * title, button label and signature flag the dialog shows, and proposition p-1 exists in the
     * created state.
     */
    private static final String SEED = "{\"references\":{\"REF1\":{\"usecase\":{\"id\":12,"
            + "\"propositionTemplate\":{\"title\":\"Your offer\",\"button\":\"Sign up\",\"signature\":true}}}},"
            + "\"propositions\":{\"p-1\":{\"reference\":\"REF1\",\"state\":\"created\"}},\"conferenceInvitations\":{}}";
    /**
     * The in-band proposition body: regular fields and extra fields are both rendered as name and
     * value lines in the dialog message.
     */
    private static final String PROPOSITION = "{\"id\":\"p-1\",\"state\":\"created\","
            + "\"regular_fields\":[{\"name\":\"Offer\",\"value\":\"Gold\"},{\"name\":\"Term\",\"value\":\"1 year\"}],"
            + "\"extra_fields\":[{\"name\":\"Price\",\"value\":\"42 €\"}]}";

    private final ApiServer api = new ApiServer(SEED);
    private CallActivity host;
    private Call call;
    private Dialog dialog;

    @Before
    public void showPropositionDuringACall() throws Exception {
        // Universal.start below must reach this server, so it is started before the session.
        api.start(18185);
        Universal.init(RuntimeEnvironment.getApplication());
        Universal.start("https://x.lanmezo.com/?lanmezo=REF1&role=guest&uid=agent1");
        // The far side is told to answer on every poll, because the call may not exist yet on the
        // first ones.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Rtcc.instance().farSide().answer();
                return Universal.is(Universal.Status.ACTIVE);
            }
        });
        call = Rtcc.instance().call().get();
        host = CallScreen.started().get();
        // Delivery stores the proposition as pending on the call at once, before the dialog is
        // shown on the main looper.
        Rtcc.instance().farSide().deliverInBand(("RTCCPROPOSITION" + PROPOSITION).getBytes(StandardCharsets.UTF_8));
        assertEquals("p-1", CallParameters.getPendingProposition(call).id());
        ShadowLooper.idleMainLooper();
        dialog = ShadowDialog.getLatestDialog();
    }

    @After
    public void stop() throws Exception {
        // Stopped first, so that no request of the session's end is in flight.
        api.stop();
        Universal.stop();
    }

    private <V extends View> V view(final int id) {
        return dialog.findViewById(id);
    }

    private String text(final int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static void until(final Callable<Boolean> condition) throws Exception {
        // Gives up after five seconds, idling the main looper and sleeping 5 ms between checks so
        // background replies can land.
        final long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(5);
        }
        fail("Condition not met");
    }

    private void untilClosed() throws Exception {
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The dialog counts as closed once its tagged fragment is gone from the call
                // screen's fragment manager.
                return host.getFragmentManager().findFragmentByTag("PropositionDialogFragment_p-1") == null;
            }
        });
    }

    private List<String> propositionRequests() {
        final List<String> found = new ArrayList<>();
        for (final String request : api.received()) {
            // Received requests are strings starting with the method and path, so the leading
            // space keeps only requests whose path begins with external/propositions/.
            if (request.contains(" external/propositions/")) {
                found.add(request);
            }
        }
        return found;
    }

    @Test
    public void acceptWithASignatureTemplateLeadsToTheSignatureAndConfirmUploadsAPng() throws Exception {
        assertEquals("Your offer", text(R.id.universal_proposition_title));
        // Regular fields become name: value lines, a blank line separates them from the extra
        // fields, so Offer, Term and then Price.
        assertEquals("Offer: Gold\nTerm: 1 year\n\nPrice: 42 €", text(R.id.universal_proposition_message));
        assertEquals("Sign up", text(R.id.universal_proposition_accept));

        view(R.id.universal_proposition_accept).performClick();
        // With signature set in the template, accepting does not close the dialog; it switches to
        // a signature pad with its own title.
        final View signature = view(R.id.universal_proposition_signature);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return signature.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Please sign below", text(R.id.universal_proposition_title));
        // Confirm stays disabled until something has been drawn.
        assertFalse(view(R.id.universal_proposition_confirm).isEnabled());

        final long time = SystemClock.uptimeMillis();
        // A down, move and up sequence draws one stroke from (20,20) to (90,60), which reveals
        // reset and enables confirm.
        signature.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 20, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 90, 60, 0));
        signature.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 90, 60, 0));
        assertEquals(View.VISIBLE, view(R.id.universal_proposition_reset).getVisibility());
        assertTrue(view(R.id.universal_proposition_confirm).isEnabled());
        view(R.id.universal_proposition_confirm).performClick();
        untilClosed();

        assertNull(CallParameters.getPendingProposition(call));
        final List<String> requests = propositionRequests();
        // Accepting first patches the proposition to accepted, then uploads the drawing as a
        // multipart part named signature, a file signature.png of type image/png whose data starts
        // with the PNG file signature; only then is the pending proposition cleared and the dialog
        // closed.
        assertEquals("PATCH external/propositions/p-1 {\"proposition\":{\"state\":\"accepted\"}}", requests.get(0));
        final String upload = requests.get(1);
        assertTrue(upload, upload.startsWith("POST external/propositions/p-1/signature ")
                && upload.contains("name=\"signature\"; filename=\"signature.png\"")
                && upload.contains("Content-Type: image/png") && upload.contains("PNG\r\n\u001A\n"));
    }

    @Test
    public void denySendsTheCancelAndClosesTheDialog() throws Exception {
        // Denying patches the state to canceled, with no signature step.
        view(R.id.universal_proposition_deny).performClick();
        untilClosed();

        assertNull(CallParameters.getPendingProposition(call));
        assertEquals("PATCH external/propositions/p-1 {\"proposition\":{\"state\":\"canceled\"}}", propositionRequests().get(0));
    }

    @Test
    public void aPropositionWithoutTemplateClosesItsDialogAndLeavesTheOtherOpen() throws Exception {
        // A bare Proposition has no template and a null id, so its dialog closes itself and the
        // tag PropositionDialogFragment_null is gone, while the dialog of p-1 stays on screen.
        PropositionDialogFragment.show(host.getFragmentManager(), new Proposition());
        ShadowLooper.idleMainLooper();

        assertNull(host.getFragmentManager().findFragmentByTag("PropositionDialogFragment_null"));
        assertTrue(dialog.isShowing());
    }

    @Test
    public void networkFailureKeepsTheDialogForAnotherTry() throws Exception {
        // With the server stopped, the accept request can only fail.
        api.stop();
        final View accept = view(R.id.universal_proposition_accept);
        accept.performClick();
        // The button is disabled while the request is in flight, and enabled again when it fails.
        assertFalse(accept.isEnabled());

        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return accept.isEnabled();
            }
        });
        assertTrue(dialog.isShowing());
        assertEquals("Your offer", text(R.id.universal_proposition_title));
        // On failure the dialog keeps its first page and the proposition stays pending on the
        // call, so the user can accept again.
        assertNotNull(CallParameters.getPendingProposition(call));
    }
}
