/*
 * Runs one library session end to end in a JVM test. It serves the seed data from a local
 * ApiServer, initializes the library with the Robolectric application, and registers itself so its
 * @Event methods print what the library posts. It then starts the session from the link property
 * and pumps the main looper while it plays the far side of the call. openScreens runs after
 * waitFor, so it sees every screen the library started up to that point. Afterwards it lists every
 * request the server received and stops the server.
 */
package com.example.host;

import com.lanmezo.api.ApiServer;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.consent.ConsentRequestEvent;
import com.lanmezo.universal.event.UniversalConfigurationErrorEvent;
import com.lanmezo.universal.event.UniversalStatusEvent;
import com.lanmezo.universal.internal.service.UniversalService;

import net.midanex.sdk.Call;
import net.midanex.sdk.Event;
import net.midanex.sdk.Rtcc;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A host app that starts a session from the link given as -Dlink=..., with Robolectric standing
 * in for the phone, the API stand-in seeded from example/seed.json on the port the build points
 * the library at, and the engine stand-in answering the call (with -Dleave=true the user leaves
 * while it still proceeds). It prints what the library reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

    @Test
    public void run() throws Exception {
        // The path is resolved against the working directory, so the test must run from the
        // project root. A missing file throws before any server starts.
        final ApiServer api = new ApiServer(new String(Files.readAllBytes(Paths.get("example/seed.json")), StandardCharsets.UTF_8));
        api.start(18185);

        Universal.init(RuntimeEnvironment.getApplication());
        // Registering before start lets onStatus, onConsentRequest and onConfigurationError see
        // the events posted by the start itself.
        Universal.register(this);
        Universal.start(System.getProperty("link"));

        // The far side answers once the call is placed; the call then ends a moment later.
        waitFor(Universal.Status.ACTIVE);
        openScreens();
        // waitFor also returns on IDLE or after its deadline, so the status is checked again. The
        // far side ends the call only when the session really became active.
        if (Universal.is(Universal.Status.ACTIVE)) {
            System.out.println("Configuration: " + UniversalService.getConfiguration());
            Rtcc.instance().farSide().endCall();
        }
        // Events and requests still on their way when the session ended.
        Thread.sleep(500);
        // Runs the main-looper tasks posted during the sleep, such as late status events, before
        // the requests are listed.
        ShadowLooper.idleMainLooper();

        System.out.println("The API stand-in received:");
        for (final String request : api.received()) {
            System.out.println("  " + request);
        }
        api.stop();
    }

    /**
     * The phone opens the screens the library started.
     */
    @SuppressWarnings("unchecked")
    private static void openScreens() throws ClassNotFoundException {
        Intent intent;
        // Each pass takes the next started intent off the shadow application's queue, so the loop
        // ends once every started screen has been built.
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // setup() drives the activity through create, start and resume. A screen that calls
            // finish in onCreate, such as a pending-call screen without a message, therefore
            // already reports isFinishing().
            final Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
            System.out.println("Screen: " + screen.getLocalClassName() + (screen.isFinishing() ? " (closed at once)" : " (open)"));
        }
    }

    private void waitFor(final Universal.Status status) throws InterruptedException {
        // The deadline is ten seconds from now. The loop also stops as soon as the status is IDLE.
        final long end = System.currentTimeMillis() + 10000;
        while (!Universal.is(status) && !Universal.is(Universal.Status.IDLE) && System.currentTimeMillis() < end) {
            // Tasks posted to the main looper run only when it is idled here, so without this call
            // status changes and events posted there would not be delivered.
            ShadowLooper.idleMainLooper();
            final Call call = Rtcc.instance().call().get();
            // Boolean.getBoolean is true only when the leave property is "true", ignoring case. In
            // that case the session is stopped on each pass while the call proceeds, instead of
            // the call being answered.
            if (call != null && call.status() == Call.Status.PROCEEDING && Boolean.getBoolean("leave")) {
                Universal.stop();
            } else if (call != null && call.status() == Call.Status.PROCEEDING) {
                Rtcc.instance().farSide().answer();
            }
            Thread.sleep(10);
        }
    }

    @Event
    public void onStatus(final UniversalStatusEvent event) {
        System.out.println("Status: " + event.status());
    }

    @Event
    public void onConsentRequest(final ConsentRequestEvent event) {
        // Every consent is accepted at once, so the session never waits on a user here.
        System.out.println("Consent asked: " + event.consent().title() + "; the host app accepts it.");
        event.consent().accept();
    }

    @Event
    public void onConfigurationError(final UniversalConfigurationErrorEvent event) {
        System.out.println("Configuration error: " + event.reason());
    }
}
