/*
 * Checks each request the agent sends to the API, run against a MockApi server. Each test queues
 * the answers it expects, then calls Universal.agent() or AgentClient as the library's user would.
 * It takes the recorded requests by method and path to check their JSON or form bodies and their
 * X-Authorization token. It waits with api.until for the asynchronous callbacks, which the shared
 * Calls recorder collects as strings. Afterwards it reads back what was stored or forgotten:
 * credentials, session, push-token sync flag and pending case report, each through its static
 * getter on the test context.
 */
package com.lanmezo.universal.internal.agent;

import static com.lanmezo.universal.agent.MockApi.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.RemoteMessage;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.MockApi;
import com.lanmezo.universal.agent.event.UniversalAgentFcmTokenUpdateEvent;
import com.lanmezo.universal.agent.event.UniversalAgentFetchUsecasesEvent;
import com.lanmezo.universal.agent.event.UniversalAgentRegistrationEvent;
import com.lanmezo.universal.agent.event.UniversalAgentUnregistrationEvent;
import com.lanmezo.universal.agent.model.GuestInvite;
import com.lanmezo.universal.internal.api.model.LanmeZoCredentials;
import com.lanmezo.universal.internal.api.model.LanmeZoSession;
import com.lanmezo.universal.internal.fcm.Fcm;
import com.lanmezo.universal.internal.fcm.UniversalFcmListenerService;
import com.lanmezo.universal.logs.SmsInviteLog;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Recording;
import com.lanmezo.universal.util.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

/**
 * The agent's calls to the API, each started where the library's user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class AgentClientTest {

    @Rule
    public final MockApi api = new MockApi();
    /**
     * Records each callback as its method name, followed by a value for some, such as
     * onSignInSuccess t1, in the order they came.
     */
    private final MockApi.Calls calls = new MockApi.Calls();

    @Test
    public void registerStoresTheCredentialsSignsInAndKeepsThemAgainstABadAnswer() throws Exception {
        // Set before registering, because the registration body carries the push token under
        // notification.token.
        Fcm.setToken(context(), "fcm-1");
        api.answer("POST public/appRegister", 200, "{\"login\":\"agent1\",\"password\":\"secret\"}");
        api.answer("POST public/signIn", 200, MockApi.SESSION);
        api.answer("POST user/sessions", 201, "");
        // Registering makes three requests in order: appRegister, a sign-in with the returned
        // login and password, then user/sessions with the new session's token t1.
        Universal.agent().register(Environment.PROD, "reg-token", "1234", calls);

        assertEquals("{\"register\":{\"token\":\"reg-token\",\"pin\":\"1234\",\"notification\":{\"os\":\"android\",\"version\":\"35\",\"token\":\"fcm-1\"}}}",
                api.take("POST public/appRegister").getBody().readUtf8());
        // The sign-in body is form-encoded, so the brackets of user[login] and the other field
        // names appear as %5B and %5D.
        assertEquals("user%5Blogin%5D=agent1&user%5Bpassword%5D=secret&user%5Bforce%5D=true",
                api.take("POST public/signIn").getBody().readUtf8());
        final RecordedRequest session = api.take("POST user/sessions");
        assertEquals("Token token=\"t1\"", session.getHeader("X-Authorization"));
        assertEquals("{\"session\":{\"os\":\"android\",\"version\":\"35\",\"app\":\"com.lanmezo.universal\"}}", session.getBody().readUtf8());
        api.until(calls.has("onRegisterSuccess"));
        assertTrue(Universal.agent().isAvailable());
        assertEquals("agent1", api.events(UniversalAgentRegistrationEvent.class).get(0).credentials().login);
        // Registering posts an unregistration event first and the registration event second.
        assertEquals(Arrays.asList(UniversalAgentUnregistrationEvent.class, UniversalAgentRegistrationEvent.class),
                Arrays.asList(api.events.get(0).getClass(), api.events.get(1).getClass()));

        // An answer without a password fails and leaves the registration as it was.
        api.answer("POST public/appRegister", 200, "{\"login\":\"agent2\"}");
        // This answer has no password, so registering fails. The stored login stays agent1, and
        // the failure's registration event carries null credentials.
        Universal.agent().register(Environment.PROD, "other", "0000", calls);
        api.until(calls.has("onRegisterFailure"));
        assertEquals("agent1", LanmeZoCredentials.get(context()).login);
        assertNull(api.events(UniversalAgentRegistrationEvent.class).get(1).credentials());
    }

    @Test
    public void signInReusesTheSessionAndSendsAnUnsyncedPushToken() throws Exception {
        api.register();
        Fcm.setToken(context(), "fcm-2");
        api.answer("PATCH user/uappToken", 204, "");

        // The stored session is still valid, so signIn answers from the store at once; the token
        // update is the request that follows, sent because fcm-2 is not yet synced.
        Universal.agent().signIn(calls);

        // Called back from the stored session, before any request.
        assertEquals(Arrays.asList("onSignInSuccess t1"), calls.calls);
        final RecordedRequest update = api.next();
        assertEquals("PATCH", update.getMethod());
        assertEquals("Token token=\"t1\"", update.getHeader("X-Authorization"));
        assertEquals("{\"uappToken\":{\"token\":\"fcm-2\"}}", update.getBody().readUtf8());
        api.until(() -> !api.events(UniversalAgentFcmTokenUpdateEvent.class).isEmpty());
        assertTrue(api.events(UniversalAgentFcmTokenUpdateEvent.class).get(0).success());
        // The 204 answer marks the token as synced and posts a successful token update event.
        assertTrue(Fcm.isSync(context()));
    }

    @Test
    public void anExpiredSessionSignsInAgainWhereANetworkErrorKeepsTheRegistrationAndARefusalWipesIt() throws Exception {
        // A session with a lifetime of 0 is already expired, so each signIn below goes out to
        // public/signIn.
        api.register(MockApi.session("t0", 0));

        // A dropped connection fails the sign-in but keeps both the credentials and availability.
        api.disconnect("POST public/signIn");
        Universal.agent().signIn(calls);
        api.until(calls.has("onSignInFailure"));
        assertTrue(Universal.agent().isAvailable());
        assertNotNull(LanmeZoCredentials.get(context()));

        // The new token t2 is stored even though its lifetime is 0 again.
        api.answer("POST public/signIn", 200, MockApi.session("t2", 0));
        Universal.agent().signIn(calls);
        api.until(calls.has("onSignInSuccess t2"));
        assertEquals("t2", LanmeZoSession.get(context()).token);

        // A 403 counts as a refusal: credentials and session are wiped, the agent is no longer
        // available, and exactly one unregistration event is posted.
        api.answer("POST public/signIn", 403, "");
        Universal.agent().signIn(calls);
        api.until(calls.has("onSignInError"));
        assertFalse(Universal.agent().isAvailable());
        assertNull(LanmeZoCredentials.get(context()));
        assertNull(LanmeZoSession.get(context()));
        assertEquals(1, api.events(UniversalAgentUnregistrationEvent.class).size());
    }

    @Test
    public void anAnswerToAReplacedPushTokenIsIgnored() throws Exception {
        api.register();
        Fcm.setToken(context(), "fcm-2");
        // The 401 is held back 300 ms so the token can be replaced while the request is in flight.
        api.answer("PATCH user/uappToken", 401, "").setHeadersDelay(300, TimeUnit.MILLISECONDS);
        Universal.agent().signIn(calls);
        api.next();

        // fcm-3 replaces the token before the answer lands. Idling 500 ms lets the late 401
        // arrive, and it changes nothing: fcm-3 stays unsynced and no update event is posted.
        Fcm.setToken(context(), "fcm-3");
        api.idle(500);

        // A current answer of 401 would have wiped the registration.
        assertTrue(Universal.agent().isAvailable());
        assertFalse(Fcm.isSync(context()));
        assertTrue(api.events(UniversalAgentFcmTokenUpdateEvent.class).isEmpty());
    }

    @Test
    public void unregisterAndTheInvalidationPushForgetTheAgentLocally() throws Exception {
        api.register();
        // A log entry is added so that unregistering can be seen to clear the logs.
        Universal.logs().add(new SmsInviteLog.Builder(1L, "+33600000000").build());

        // The callback has already come by the time unregister returns, so the assertions need no
        // wait.
        Universal.agent().unregister(calls);

        assertEquals(Arrays.asList("onUnregisterSuccess"), calls.calls);
        assertFalse(Universal.agent().isAvailable());
        assertNull(LanmeZoCredentials.get(context()));
        assertNull(LanmeZoSession.get(context()));
        assertTrue(Universal.logs().isEmpty());
        assertEquals(1, api.events(UniversalAgentUnregistrationEvent.class).size());

        // For an agent registered again, the agent_removed push, with an empty value, does the
        // same local cleanup.
        api.register();
        Robolectric.setupService(UniversalFcmListenerService.class)
                .onMessageReceived(new RemoteMessage.Builder("sender").addData("agent_removed", "").build());
        assertFalse(Universal.agent().isAvailable());
        assertNull(LanmeZoCredentials.get(context()));
    }

    @Test
    public void fetchedUsecasesAreKeptAndA401ForgetsThem() throws Exception {
        api.register();
        api.answer("GET user/usecases", 200, MockApi.USECASES);
        // The request is sent with the stored session's token t1.
        Universal.agent().fetchUsecases(calls);

        assertEquals("Token token=\"t1\"", api.take("GET user/usecases").getHeader("X-Authorization"));
        api.until(calls.has("onFetchUsecasesSuccess"));
        final UniversalAgentFetchUsecasesEvent event = api.events(UniversalAgentFetchUsecasesEvent.class).get(0);
        // The answer is split into guest, agent and ACD use cases. The guest use case has id 3 and
        // the agent use case id 4, and the ACD one keeps its title, hash and reference.
        assertEquals(3, event.guestUsecase().id());
        assertEquals(4, Universal.agent().agentUsecase().id());
        assertEquals("h2", Universal.agent().agentUsecase().hash());
        assertEquals("Hotline", Universal.agent().acdUsecase().title());
        assertEquals("h3", Universal.agent().acdUsecase().hash());
        assertEquals("Agent One", Universal.agent().acdUsecase().reference());

        // A 401 here clears the use cases and availability, and posts an event with no guest use
        // case.
        api.answer("GET user/usecases", 401, "");
        Universal.agent().fetchUsecases(calls);
        api.until(calls.has("onFetchUsecasesFailure"));
        assertNull(api.events(UniversalAgentFetchUsecasesEvent.class).get(1).guestUsecase());
        assertNull(Universal.agent().guestUsecase());
        assertFalse(Universal.agent().isAvailable());
        // Unlike a refused sign-in, the registration stays.
        assertNotNull(LanmeZoCredentials.get(context()));
    }

    @Test
    public void anSmsInviteIsSentLoggedAndOpensTheCase() throws Exception {
        api.register();
        api.fetchUsecases();
        api.answer("POST user/mobile-invitations", 200, "{\"mobileInvitation\":{\"url\":\"https://lanmezo.example/i/1\"}}");
        api.answer("POST user/notifications", 200, "{\"notification\":{\"id\":1}}");
        api.answer("POST user/case-reports", 201, "{\"caseReport\":{\"id\":\"c1\"}}");
        // Built on the fetched guest use case, id 3, which all three request bodies carry as
        // usecase.
        final GuestInvite invite = new GuestInvite.SmsInvite(Universal.agent().guestUsecase(), null, "Bob", "+33612345678", "Bob B.");
        Universal.agent().inviteGuest(invite, calls);

        // A 16-character suffix ties the invitation, the SMS notification and the case report
        // together.
        final String suffix = invite.suffix();
        assertEquals(16, suffix.length());
        assertEquals("{\"mobileInvitation\":{\"usecase\":3,\"suffix\":\"" + suffix + "\",\"uid\":\"agent1\",\"displayname\":\"Bob\"}}",
                api.take("POST user/mobile-invitations").getBody().readUtf8());
        assertEquals("{\"notification\":{\"mode\":\"direct\",\"usecase\":3,\"url_parameters\":{\"role\":\"guest\",\"suffix\":\"" + suffix
                        + "\",\"uid\":\"agent1\",\"displayname\":\"Bob\"},\"messages\":[{\"media\":\"sms\",\"to\":\"+33612345678\"}]}}",
                api.take("POST user/notifications").getBody().readUtf8());
        assertEquals("{\"caseReport\":{\"state\":\"suffix_created\",\"suffix\":\"" + suffix
                        + "\",\"usecase\":3,\"reference\":\"Bob\",\"invitee\":\"+33612345678\"}}",
                api.take("POST user/case-reports").getBody().readUtf8());
        // The case report id c1 and the suffix are stored as the pending case report after the
        // third answer, hence the wait.
        api.until(() -> Agent.getPendingCaseReport(context()) != null);
        assertEquals("c1", Agent.getPendingCaseReport(context()).caseReportId);
        assertEquals(suffix, Agent.getPendingCaseReport(context()).suffix);
        assertEquals(Arrays.asList("onInviteGuestSuccess"), calls.calls);
        // One SMS log entry holds the invitee, the display name and the success flag.
        final SmsInviteLog log = (SmsInviteLog) Universal.logs().get(0);
        assertEquals("+33612345678", log.invitee());
        assertEquals("Bob B.", log.name());
        assertTrue(log.success());
    }

    @Test
    public void onlyThePendingInvitationIsRevoked() throws Exception {
        api.register();
        api.fetchUsecases();
        final String suffix = api.inviteByUrl(calls);
        // A URL invite calls back twice, first with the invitation URL and then with success.
        assertEquals(Arrays.asList("onInviteGuestUrl https://lanmezo.example/i/1", "onInviteGuestSuccess"), calls.calls);
        api.answer("DELETE user/mobile-invitations/" + suffix, 204, "");
        api.answer("PATCH user/case-reports/c1", 204, "");

        // Revoking a suffix other than the pending one adds no callback, as the count of three
        // below shows; only the pending suffix is deleted and its case report marked
        // suffix_deleted.
        Universal.agent().revokeInvite("other", calls);
        Universal.agent().revokeInvite(suffix, calls);

        api.take("DELETE user/mobile-invitations/" + suffix);
        assertEquals("{\"caseReport\":{\"state\":\"suffix_deleted\",\"suffix\":\"" + suffix + "\"}}",
                api.take("PATCH user/case-reports/c1").getBody().readUtf8());
        api.until(calls.has("onRevokeInviteSuccess"));
        assertEquals(3, calls.calls.size());
        // Revoking clears the pending case report.
        assertNull(Agent.getPendingCaseReport(context()));
    }

    @Test
    public void notifyAgentAsksTheCalleeToJoin() throws Exception {
        api.register();
        api.fetchUsecases();
        api.answer("POST user/notifications", 200, "{}");

        // agent2 becomes the message's recipient. The URL parameters carry role guest and the
        // caller's login agent1 as calleeid, the link the callee later follows. The agent use
        // case's id 4 is sent as usecase.
        Universal.agent().notifyAgent(new Configuration.Builder().calleeId("agent2").build(), Universal.agent().agentUsecase());

        assertEquals("{\"notification\":{\"mode\":\"agent_call_request\",\"usecase\":4,\"url_parameters\":{\"role\":\"guest\",\"calleeid\":\"agent1\"},"
                        + "\"messages\":[{\"media\":\"notification\",\"to\":\"agent2\"}]}}",
                api.take("POST user/notifications").getBody().readUtf8());
    }

    @Test
    public void aRecordingIsCreatedAfterAFreshSignInAndThenMarkedStarted() throws Exception {
        api.register();
        // Creating a recording signs in again first, then uses the fresh token t2 rather than the
        // stored t1.
        api.answer("POST public/signIn", 200, MockApi.session("t2", 3600));
        api.answer("POST user/recordings", 201, "{\"recording\":{\"id\":\"r1\"}}");
        api.answer("PUT user/recordings/r1", 200, "{\"recording\":{\"id\":\"r1\"}}");

        AgentClient.createRecording(new Configuration.Builder().caseId("c1").build(), calls);

        api.take("POST public/signIn");
        final RecordedRequest create = api.take("POST user/recordings");
        assertEquals("Token token=\"t2\"", create.getHeader("X-Authorization"));
        // The configuration names only case c1, so usecase and statusCode go out as 0.
        assertEquals("{\"recording\":{\"usecase\":0,\"case\":\"c1\",\"realtime\":\"stand-in\",\"statusCode\":0}}", create.getBody().readUtf8());
        api.until(calls.has("onCreateRecordingSuccess r1"));

        final Recording recording = new Recording();
        recording.id = "r1";
        // The status is updated both before and after started is set; the PUT taken carries
        // STARTED as statusCode 10.
        AgentClient.updateRecording(recording, com.lanmezo.universal.internal.agent.model.Recording.Status.STARTED);
        recording.started = true;
        AgentClient.updateRecording(recording, com.lanmezo.universal.internal.agent.model.Recording.Status.STARTED);
        assertEquals("{\"recording\":{\"statusCode\":10}}", api.take("PUT user/recordings/r1").getBody().readUtf8());
    }
}
