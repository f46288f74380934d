/*
 * Checks the loading screen shown while a guest session waits in the engine's queue. The screen
 * shows the queue position, updates its message when an agent request event arrives, stays open
 * while the far side is only ready, and finishes once it answers. Leaving the screen before that
 * must stop the session and clear the queue state. setUp answers the reference and case-report
 * calls, starts a session from a link carrying acdvalue, and waits for the queue state to exist
 * before building the activity.
 */
package com.lanmezo.universal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.MockApi;
import com.lanmezo.universal.event.UniversalAgentRequestEvent;
import com.lanmezo.universal.model.AgentRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import net.midanex.sdk.Rtcc;

@RunWith(RobolectricTestRunner.class)
public class UniversalLoadingActivityTest {

    @Rule
    public final MockApi api = new MockApi();

    private ActivityController<UniversalLoadingActivity> controller;

    /**
     * A guest session waiting in the engine's ACD queue, with the loading screen up.
     */
    @Before
    public void setUp() throws Exception {
        api.answer("GET attendee/references/REF1", 200, "{\"reference\":{}}");
        api.answer("POST external/case-reports", 201, "{\"caseReport\":{\"id\":\"c9\"}}");
        Universal.start("https://x.lanmezo.com/?lanmezo=REF1&uid=agent1&acdvalue=10");
        api.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Rtcc.instance().acd().get() != null;
            }
        });
        // setup() runs create, start and resume, so the views exist before any queue update is
        // sent.
        controller = Robolectric.buildActivity(UniversalLoadingActivity.class).setup();
    }

    private String text(final int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheQueueThenClosesOnceTheCallIsActive() throws Exception {
        Rtcc.instance().farSide().queue(3, 10);
        assertEquals(controller.get().getString(R.string.universal_acd_title), text(R.id.universal_loading_title));
        // Position 3 of 10; the message string is formatted with those two numbers in that order.
        assertEquals(controller.get().getString(R.string.universal_acd_message_queue, 3, 10), text(R.id.universal_loading_message));

        Rtcc.instance().bus().post(new UniversalAgentRequestEvent(new AgentRequest("r1", AgentRequest.Status.WAITING_TIME, 125)));
        // A WAITING_TIME of 125 seconds is shown as minutes and seconds: 125 = 2 × 60 + 5, hence
        // "02:05".
        assertTrue(text(R.id.universal_loading_message).contains("02:05"));

        Rtcc.instance().farSide().ready();
        // ready() alone must not close the screen; only answer() makes the session ACTIVE, and the
        // finish is polled because it happens in main-thread work that until lets run.
        assertFalse(controller.get().isFinishing());
        Rtcc.instance().farSide().answer();
        api.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return controller.get().isFinishing();
            }
        });
        assertTrue(Universal.is(Universal.Status.ACTIVE));
    }

    @Test
    public void leavingTheScreenWhileConnectingStopsTheSession() {
        // The activity is finishing when it is paused and stopped, so the session must drop back
        // to IDLE and the queue state be cleared.
        controller.get().finish();
        controller.pause().stop();

        assertTrue(Universal.is(Universal.Status.IDLE));
        assertTrue(Rtcc.instance().acd().get() == null);
    }
}
