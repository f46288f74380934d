/*
 * Drives a guest session through MockApi until its call is ACTIVE, then builds the call screen
 * from the intent the session started. open wraps openWith with a generated reference, and
 * openWith registers every HTTP answer before Universal.start so no request goes unanswered.
 * started then pops started intents until it finds the call screen and runs its lifecycle.
 */
package com.lanmezo.universal.internal.ui;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.MockApi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import net.midanex.sdk.Rtcc;

/**
 * Runs a guest session through MockApi up to its ACTIVE call, and opens the call screen from the
 * intent the session started, as the system would.
 */
public final class CallScreen {
    /**
     * The link names reference REF1, which openWith answers, and the guest role that the screen
     * tests expect.
     */
    public static final String LINK = "https://x.lanmezo.com/ppr/?lanmezo=REF1&role=guest&uid=agent1&suffix=s1";

    private CallScreen() {
    }

    /**
     * The reference configures the local and remote buttons (ordinals joined by ","); the case
     * report is c9.
     */
    public static CallActivity open(final MockApi api, final String buttons, final String buttonsRemote) throws Exception {
        // The button lists are pasted into the JSON unescaped, so they must stay plain lists of
        // digits and commas.
        return openWith(api, "{\"reference\":{\"usecase\":{\"id\":12},\"buttons\":\"" + buttons + "\",\"buttonsRemote\":\"" + buttonsRemote + "\"}}", LINK).get();
    }

    /**
     * The reference is the whole answer of GET attendee/references/REF1.
     */
    public static ActivityController<CallActivity> openWith(final MockApi api, final String reference, final String link) throws Exception {
        // These answers must be registered before Universal.start, because the session sends these
        // requests as soon as it runs.
        api.answer("GET attendee/references/REF1", 200, reference);
        api.answer("POST external/case-reports", 201, "{\"caseReport\":{\"id\":\"c9\"}}");
        api.answer("PATCH external/case-reports/c9", 204, "");
        api.answer("POST serviceQualities", 201, "{\"serviceQuality\":{\"url\":\"https://q/1\"}}");
        Universal.start(link);
        // Waits until the SDK holds a call and the far side's answer() returns true, so the call
        // is up before the screen is opened.
        api.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Rtcc.instance().call().get() != null && Rtcc.instance().farSide().answer();
            }
        });
        return started();
    }

    /**
     * The call screen the running session started, opened.
     */
    public static ActivityController<CallActivity> started() {
        // Skips intents for other activities; assertNotNull fails the test if the queue runs out
        // before the call screen was started.
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull(intent);
        } while (!CallActivity.class.getName().equals(intent.getComponent().getClassName()));
        // setup() runs the screen through create, start and resume, so tests see a laid-out
        // screen.
        return Robolectric.buildActivity(CallActivity.class, intent).setup();
    }
}
