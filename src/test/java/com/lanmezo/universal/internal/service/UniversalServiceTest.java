/*
 * Follows Universal.start from a link through the session service: reference fetch, case report
 * creation, consent, invitations, agent requests, engine connection, the call and its end. The
 * MockApi rule answers each request path with the status and body set by answer, and take returns
 * the requests in the order they were made, so the assertions also check the order of steps. until
 * polls a status or condition, because the session moves on from background replies. answerGuest
 * must be set up before start, since the first requests go out at once.
 */
package com.lanmezo.universal.internal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.MockApi;
import com.lanmezo.universal.consent.ConsentRequestEvent;
import com.lanmezo.universal.event.UniversalAgentRequestEvent;
import com.lanmezo.universal.event.UniversalCallReportEvent;
import com.lanmezo.universal.event.UniversalConfigurationErrorEvent;
import com.lanmezo.universal.internal.api.LanmeZoClient;
import com.lanmezo.universal.internal.api.model.QualityOfService;
import com.lanmezo.universal.model.AgentRequest;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Input;
import com.lanmezo.universal.ui.UniversalLoadingActivity;
import com.lanmezo.universal.util.Environment;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class UniversalServiceTest {
    /**
     * A guest link for reference REF1 with uid agent1; tests append suffix or mode to it.
     */
    private static final String LINK = "https://x.lanmezo.com/ppr/?lanmezo=REF1&role=guest&uid=agent1";
    /**
     * A reference with usecase 12, product 3 and consent 7; its termsUrl is relative and is
     * resolved against the API's base address.
     */
    private static final String REFERENCE = "{\"reference\":{\"usecase\":{\"id\":12},\"product\":{\"id\":3},"
            + "\"consent\":{\"id\":7,\"title\":\"Recording\",\"message\":\"May we?\",\"accept\":\"Yes\",\"refuse\":\"No\","
            + "\"termsLabel\":\"Terms\",\"termsUrl\":\"/terms\"}}}";

    @Rule
    public final MockApi api = new MockApi();

    private Callable<Boolean> is(final Universal.Status status) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Universal.is(status);
            }
        };
    }

    /**
     * A call in progress: an ended one stays in the engine until the next.
     */
    private static Callable<Boolean> placed() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                final Call call = Rtcc.instance().call().get();
                return call != null && call.status() != Call.Status.ENDED;
            }
        };
    }

    /**
     * The replies a guest session needs: the reference, the case report creation with the given
     * body, the updates of case report c9, and the quality upload made when the call ends.
     */
    private void answerGuest(final String reference, final String caseReport) {
        api.answer("GET attendee/references/REF1", 200, reference);
        api.answer("POST external/case-reports", 201, caseReport);
        api.answer("PATCH external/case-reports/c9", 204, "");
        api.answer("POST serviceQualities", 201, "{\"serviceQuality\":{\"url\":\"https://q/1\"}}");
    }

    @Test
    public void linkStartsASessionThatRunsToTheCallAndReportsItsEnd() throws Exception {
        answerGuest("{\"reference\":{\"usecase\":{\"id\":12}}}", "{\"caseReport\":{\"id\":\"c9\"}}");

        // A second start while a session is running is refused and returns false.
        assertTrue(Universal.start(LINK + "&suffix=s1"));
        assertFalse(Universal.start(LINK));
        assertEquals(UniversalLoadingActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The reference is fetched first; the case report is then created with state
        // reference_fetched and type suffix because the link has a suffix, and it is updated to
        // connected before the engine connects.
        assertTrue(api.take("GET attendee/references/REF1").getPath().endsWith("REF1"));
        final String opened = api.take("POST external/case-reports").getBody().readUtf8();
        assertTrue(opened, opened.contains("\"state\":\"reference_fetched\"") && opened.contains("\"type\":\"suffix\""));
        assertTrue(api.take("PATCH external/case-reports/c9").getBody().readUtf8().contains("\"state\":\"connected\""));
        api.until(is(Universal.Status.CONNECTING));
        // The engine user's uid combines the link's uid and suffix as _agent1_s1.
        assertEquals("_agent1_s1", Rtcc.instance().user().uid());
        assertEquals(12, UniversalService.getConfiguration().usecase().id);

        Rtcc.instance().farSide().answer();
        api.until(is(Universal.Status.ACTIVE));
        assertTrue(api.take("PATCH external/case-reports/c9").getBody().readUtf8().contains("\"state\":\"call_active\""));

        // A far-side hang-up updates the case report with endReason REMOTE_HANGUP, uploads the
        // quality record for REF1 and c9, posts a UniversalCallReportEvent, and returns the
        // session to IDLE with its configuration cleared.
        Rtcc.instance().farSide().endCall();
        assertTrue(api.take("PATCH external/case-reports/c9").getBody().readUtf8().contains("\"endReason\":\"REMOTE_HANGUP\""));
        final String quality = api.take("POST serviceQualities").getBody().readUtf8();
        assertTrue(quality, quality.contains("\"reference\":\"REF1\"") && quality.contains("\"case\":\"c9\""));
        assertEquals(Call.EndReason.REMOTE_HANGUP, api.events(UniversalCallReportEvent.class).get(0).endReason());
        assertTrue(Universal.is(Universal.Status.IDLE));
        assertNull(UniversalService.getConfiguration());
    }

    @Test
    public void referenceThatCannotBeResolvedEndsTheSessionWithAnError() throws Exception {
        // A 404 for the reference ends the session before the engine connects, with exactly one
        // configuration error event.
        api.answer("GET attendee/references/REF1", 404, "");

        Universal.start(LINK);
        api.until(is(Universal.Status.IDLE));
        assertEquals(1, api.events(UniversalConfigurationErrorEvent.class).size());
        assertNull(Rtcc.instance().user());
    }

    @Test
    public void consentIsAskedAndTheAnswerReportedBeforeConnecting() throws Exception {
        answerGuest(REFERENCE, "{\"caseReport\":{\"id\":\"c9\",\"showConsent\":true}}");

        Universal.start(LINK);
        // The session waits in INITIALIZING until the ConsentRequestEvent is answered; showConsent
        // true in the case report is what triggers it.
        api.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !api.events(ConsentRequestEvent.class).isEmpty();
            }
        });
        final Configuration configuration = UniversalService.getConfiguration();
        assertEquals("http://127.0.0.1:18185/terms", configuration.consent().termsUrl());
        assertTrue(Universal.is(Universal.Status.INITIALIZING));

        // Refusing updates c9 with consent_denied and the consent id 7, then ends the session
        // without ever connecting to the engine.
        api.events(ConsentRequestEvent.class).get(0).consent().refuse();
        final String report = api.take("PATCH external/case-reports/c9").getBody().readUtf8();
        assertTrue(report, report.contains("\"state\":\"consent_denied\"") && report.contains("\"consent\":7"));
        assertTrue(Universal.is(Universal.Status.IDLE));
        assertNull(Rtcc.instance().user());
    }

    @Test
    public void serverCanWaiveConsent() throws Exception {
        // With showConsent false the session goes straight to CONNECTING, asks nothing, and drops
        // the consent from its configuration.
        answerGuest(REFERENCE, "{\"caseReport\":{\"id\":\"c9\",\"showConsent\":false}}");

        Universal.start(LINK);
        api.until(is(Universal.Status.CONNECTING));
        assertTrue(api.events(ConsentRequestEvent.class).isEmpty());
        assertNull(UniversalService.getConfiguration().consent());
    }

    @Test
    public void attendeeJoinsTheMeetingPointOfItsInvitation() throws Exception {
        // The invitation links conference 5, whose mpi is the participant to call, whose case_id
        // c5 is the case report to update, and whose host member is agent1.
        api.answer("GET external/conferenceInvitations/42", 200, "{\"conferenceInvitation\":{\"conference\":5,\"suffix\":\"s5\"},"
                + "\"conferences\":[{\"id\":5,\"mpi\":\"mp5\",\"host\":1,\"case_id\":\"c5\"}],\"members\":[{\"id\":1,\"login\":\"agent1\"}]}");
        api.answer("GET attendee/references/REF1", 200, "{\"reference\":{}}");
        api.answer("PATCH external/case-reports/c5", 204, "");

        Universal.start("https://x.lanmezo.com/?lanmezo=REF1&invitation=42&role=host");
        final RecordedRequest invitation = api.take("GET external/conferenceInvitations/42");
        // The invitation is fetched with a token header built from the reference, and c5 is
        // updated with role attendee although the link says host.
        assertEquals("Token reference=\"REF1\"", invitation.getHeader("X-Authorization"));
        assertTrue(api.take("PATCH external/case-reports/c5").getBody().readUtf8().contains("\"role\":\"attendee\""));
        api.until(is(Universal.Status.CONNECTING));
        assertEquals(Input.Role.ATTENDEE, UniversalService.getConfiguration().role());
        assertEquals("mp5", Rtcc.instance().call().get().participants()[0].uid());
    }

    @Test
    public void expiredInvitationEndsTheSession() throws Exception {
        // A conference marked expired ends the session, and the configuration error carries the
        // reason invitation.
        api.answer("GET external/conferenceInvitations/42", 200, "{\"conferenceInvitation\":{\"conference\":5},"
                + "\"conferences\":[{\"id\":5,\"mpi\":\"mp5\",\"expired\":\"2026-01-01\"}]}");

        Universal.start("https://x.lanmezo.com/?lanmezo=REF1&invitation=42");
        api.until(is(Universal.Status.IDLE));
        assertEquals("invitation", api.events(UniversalConfigurationErrorEvent.class).get(0).reason());
    }

    @Test
    public void acdSessionWaitsWithTheEstimatedTimeThenCalls() throws Exception {
        // acd true in the reference makes the case report type acd and sends an agent request for
        // usecase 12.
        answerGuest("{\"reference\":{\"acd\":true,\"usecase\":{\"id\":12}}}", "{\"caseReport\":{\"id\":\"c9\"}}");
        api.answer("POST external/agentRequests", 201, "{\"agentRequest\":{\"id\":\"r1\",\"status\":\"waiting_time\",\"estimatedTime\":125}}");

        Universal.start(LINK);
        assertTrue(api.take("POST external/case-reports").getBody().readUtf8().contains("\"type\":\"acd\""));
        final String request = api.take("POST external/agentRequests").getBody().readUtf8();
        assertEquals(12, new JSONObject(request).getJSONObject("agentRequest").getInt("usecase"));
        // The call is placed while the agent request is still waiting, and the event carries the
        // status and estimated time from the reply, 125.
        api.until(placed());
        final AgentRequest agentRequest = api.events(UniversalAgentRequestEvent.class).get(0).request();
        assertEquals(AgentRequest.Status.WAITING_TIME, agentRequest.status());
        assertEquals(125, agentRequest.estimatedTime());
    }

    @Test
    public void leavingWhileTheAgentsCallProceedsHangsUpAndCancelsTheAgentRequest() throws Exception {
        answerGuest("{\"reference\":{}}", "{\"caseReport\":{\"id\":\"c9\"}}");
        api.answer("POST external/agentRequests", 201, "{\"agentRequest\":{\"id\":\"r1\",\"status\":\"waiting_time\"}}");
        api.answer("PUT external/agentRequests/r1", 204, "");

        // mode=acdexternal makes an agent request even though this reference has no acd flag.
        Universal.start(LINK + "&mode=acdexternal");
        api.until(placed());
        // Stopping during the call cancels agent request r1 with a PUT, hangs up with LOCAL_HANGUP
        // and ends in IDLE.
        Universal.stop();
        assertEquals("{\"agentRequest\":{\"status\":\"canceled\"}}", api.take("PUT external/agentRequests/r1").getBody().readUtf8());
        assertEquals(Call.EndReason.LOCAL_HANGUP, Rtcc.instance().call().get().endReason());
        assertTrue(Universal.is(Universal.Status.IDLE));
    }

    @Test
    public void closedServiceEndsTheWaitButKeepsTheAnswer() throws Exception {
        answerGuest("{\"reference\":{}}", "{\"caseReport\":{\"id\":\"c9\"}}");
        // A service_closed reply ends the session without placing a call, yet getAgentRequest
        // still returns that reply, which is no longer pending.
        api.answer("POST external/agentRequests", 201, "{\"agentRequest\":{\"id\":\"r1\",\"status\":\"service_closed\"}}");

        Universal.start(LINK + "&mode=acdexternal");
        api.take("POST external/agentRequests");
        api.until(is(Universal.Status.IDLE));
        assertEquals(AgentRequest.Status.SERVICE_CLOSED, UniversalService.getAgentRequest().status());
        assertFalse(UniversalService.getAgentRequest().isPending());
        assertFalse(placed().call());
    }

    @Test
    public void engineAcdQueuesWithTheSessionsMessageAndCallsWhenReady() throws Exception {
        answerGuest("{\"reference\":{\"usecase\":{\"id\":12},\"product\":{\"id\":3}}}", "{\"caseReport\":{\"id\":\"c9\"}}");

        // acdmask in the link queues the call through the engine's ACD instead of an agent
        // request.
        Universal.start(LINK + "&acdmask=ff&pin=123456");
        api.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Rtcc.instance().acd().get() != null;
            }
        });
        // The queue message carries usecase and product from the reference, the pin as sixDigits,
        // and the case report id as caseAttendee.
        final JSONObject message = Rtcc.instance().acd().get().message();
        assertEquals(12, message.getInt("usecase"));
        assertEquals(3, message.getInt("product"));
        assertEquals("123456", message.getString("sixDigits"));
        assertEquals("c9", message.getString("caseAttendee"));
        assertFalse(placed().call());

        // The call is placed only once the far side signals ready.
        Rtcc.instance().farSide().ready();
        api.until(placed());
    }

    @Test
    public void waitingGuestHasTheCalleeNotifiedFirst() throws Exception {
        answerGuest("{\"reference\":{}}", "{\"caseReport\":{\"id\":\"c9\"}}");
        api.answer("POST external/notifications", 201, "{}");

        // mode=waitexternal posts a notification with the reference as hash, the full callee id in
        // url_parameters and the case id, before the call is placed.
        Universal.start(LINK + "&mode=waitexternal&suffix=s1");
        final JSONObject notification = new JSONObject(api.take("POST external/notifications").getBody().readUtf8()).getJSONObject("notification");
        assertEquals("REF1", notification.getString("hash"));
        assertEquals("_agent1_s1", notification.getJSONObject("url_parameters").getString("calleeid"));
        assertEquals("c9", notification.getString("case_id"));
        api.until(placed());
    }

    @Test
    public void hostRecordsEachRecordingOfTheCallOnTheServer() throws Exception {
        api.register();
        api.answer("GET attendee/references/REF1", 200, "{\"reference\":{\"usecase\":{\"id\":12}}}");
        api.answer("POST user/recordings", 201, "{\"recording\":{\"id\":\"rec1\"}}");
        api.answer("PUT user/recordings/rec1", 200, "{\"recording\":{\"id\":\"rec1\"}}");

        Universal.start("https://x.lanmezo.com/?lanmezo=REF1&role=host&uid=agent1&calleeid=_agent1_s1");
        api.until(placed());
        Rtcc.instance().farSide().answer();
        Rtcc.instance().farSide().startRecording();
        // Each recording is created with statusCode 0 and usecase 12, then updated to 10 when it
        // starts and to 20 when it stops.
        final JSONObject created = new JSONObject(api.take("POST user/recordings").getBody().readUtf8()).getJSONObject("recording");
        assertEquals(0, created.getInt("statusCode"));
        assertEquals(12, created.getInt("usecase"));
        assertEquals(10, new JSONObject(api.take("PUT user/recordings/rec1").getBody().readUtf8()).getJSONObject("recording").getInt("statusCode"));

        Rtcc.instance().farSide().stopRecording();
        assertEquals(20, new JSONObject(api.take("PUT user/recordings/rec1").getBody().readUtf8()).getJSONObject("recording").getInt("statusCode"));

        // Recording again in the same call is a new recording.
        api.answer("POST user/recordings", 201, "{\"recording\":{\"id\":\"rec2\"}}");
        api.answer("PUT user/recordings/rec2", 200, "{\"recording\":{\"id\":\"rec2\"}}");
        Rtcc.instance().farSide().startRecording();
        api.take("POST user/recordings");
        assertEquals(10, new JSONObject(api.take("PUT user/recordings/rec2").getBody().readUtf8()).getJSONObject("recording").getInt("statusCode"));
        Rtcc.instance().farSide().stopRecording();
        assertEquals(20, new JSONObject(api.take("PUT user/recordings/rec2").getBody().readUtf8()).getJSONObject("recording").getInt("statusCode"));
    }

    @Test
    public void qualityOfServiceIsRefusedLocallyOutsideKnownEnvironments() {
        final AtomicBoolean failed = new AtomicBoolean();
        // DEV is set as the default environment only for this call; the finally block restores
        // PROD so later tests still see the default.
        Universal.settings().defaultEnvironment().set(Environment.DEV);
        try {
            // The failure callback runs before uploadQualityOfService returns, so the flag can be
            // checked right after without waiting.
            LanmeZoClient.uploadQualityOfService(new QualityOfService("REF1", null, 1, "x", null), new LanmeZoClient.UploadQualityOfServiceCallback() {
                @Override
                public void onUploadQualityOfServiceSuccess(final String recordUrl) {
                }

                @Override
                public void onUploadQualityOfServiceFailure() {
                    failed.set(true);
                }
            });
        } finally {
            Universal.settings().defaultEnvironment().set(Environment.PROD);
        }
        assertTrue(failed.get());
    }
}
