/*
 * JUnit rule that resets the stored credentials, session, agent state, FCM preferences and logs
 * before each test, then serves a fixed local port from a map of canned answers keyed by "METHOD
 * path". Tests register answers, start the SDK call, then use take() to match the requests it sent
 * and until() to wait for callbacks, and each of these polling loops runs the paused main looper.
 * Bus events are collected in events from before() until after(). register(), fetchUsecases() and
 * inviteByUrl() chain these steps into ready-made setups; the answers each one installs stay in
 * the map for the rest of the test.
 */
package com.lanmezo.universal.agent;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.model.GuestInvite;
import com.lanmezo.universal.internal.agent.Agent;
import com.lanmezo.universal.internal.agent.AgentClient;
import com.lanmezo.universal.internal.api.model.LanmeZoCredentials;
import com.lanmezo.universal.internal.api.model.LanmeZoSession;
import com.lanmezo.universal.internal.fcm.Fcm;
import com.lanmezo.universal.internal.ui.UniversalNotification;
import com.lanmezo.universal.util.Environment;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Rtcc;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

/**
 * Test rule for the agent side: a clean agent state, the API answered by MockWebServer on the test
 * port by "METHOD path" (path relative to /api/v1.7/, 404 for anything else), the bus events
 * recorded, and the paused main looper run while waiting. Retrofit calls back on OkHttp's
 * threads here (no Android platform under Robolectric), so bus events posted from there reach the
 * main looper later.
 */
public final class MockApi extends ExternalResource {
    /**
     * A session answer with token t1 and expiresIn 3600, built by session() below.
     */
    public static final String SESSION = session("t1", 3600);
    /**
     * Usecases answer: one usecase for each mobile_type, agent_to_guest and agent_to_agent, plus
     * one ACD product.
     */
    public static final String USECASES = "{\"usecases\":["
            + "{\"id\":3,\"mobile\":1,\"mobile_type\":\"agent_to_guest\",\"call_distribution\":4,\"name\":\"Guest\",\"hash\":\"h1\"},"
            + "{\"id\":4,\"mobile\":1,\"mobile_type\":\"agent_to_agent\",\"call_distribution\":4,\"name\":\"Peer\",\"hash\":\"h2\"}],"
            + "\"mobileAcdProduct\":[{\"name\":\"Hotline\",\"hash\":\"h3\"}]}";
    /**
     * Stripped from each recorded path before matching, so answer keys read like "GET
     * user/usecases".
     */
    private static final String PREFIX = "/api/v1.7/";

    private final MockWebServer server = new MockWebServer();
    /**
     * A concurrent map because the dispatcher reads it on MockWebServer's threads while the test
     * thread writes it.
     */
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * Requests already pulled from the server but not yet matched; only take() reads and writes
     * it, on the calling thread.
     */
    private final List<RecordedRequest> received = new ArrayList<>();
    /**
     * Copy-on-write so the bus can add events from any thread while a test iterates the list.
     */
    public final List<Object> events = new CopyOnWriteArrayList<>();
    /**
     * Registered on the bus in before(): its single annotated method receives every event of the
     * base type and appends it to events.
     */
    private final Object recorder = new Object() {
        @net.midanex.sdk.Event
        public void on(final net.midanex.sdk.event.Event event) {
            events.add(event);
        }
    };

    /**
     * Builds the session JSON from the given token and expiresIn; the values are pasted in
     * unescaped, so a token must contain no quotes.
     */
    public static String session(final String token, final int expiresIn) {
        return "{\"session\":{\"token\":\"" + token + "\",\"login\":\"agent1\",\"displayname\":\"Agent One\",\"expiresIn\":" + expiresIn + "}}";
    }

    public static Context context() {
        return Universal.context();
    }

    @Override
    protected void before() throws Throwable {
        // Runs first because context() and every reset below go through Universal.
        Universal.init(RuntimeEnvironment.getApplication());
        LanmeZoCredentials.delete(context());
        LanmeZoSession.delete(context());
        Agent.invalidate(context());
        // commit() rather than apply() makes the reset synchronous, so no stale FCM token carries
        // over into the test.
        context().getSharedPreferences("universal_fcm", Context.MODE_PRIVATE).edit().clear().commit();
        Universal.logs().clear();
        // Registered before the server starts, so events from the very first request are recorded.
        Rtcc.instance().bus().register(recorder);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(final RecordedRequest request) {
                // The key is the method, a space and the path minus PREFIX, query string included,
                // so a request with a query needs a key that contains it.
                final MockResponse answer = answers.get(request.getMethod() + " " + request.getPath().substring(PREFIX.length()));
                // Unknown requests get 404, so a missing answer shows up as the SDK's failure path
                // rather than as a hang.
                return answer != null ? answer : new MockResponse().setResponseCode(404);
            }
        });
        // Fixed port on loopback; start() fails if something else already holds it.
        server.start(InetAddress.getByName("127.0.0.1"), 18185);
    }

    @Override
    protected void after() {
        // Unregistering first keeps the events raised by Universal.stop() out of the list.
        Rtcc.instance().bus().unregister(recorder);
        Universal.stop();
        // Drops the ringing notifications and their 60 s timeouts.
        UniversalNotification.GUEST_READY.cancel(context());
        UniversalNotification.AGENT_CALL_REQUEST.cancel(context());
        try {
            // shutdown() declares IOException, which after() cannot throw, so it is wrapped.
            server.shutdown();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces any earlier answer for the same key; one MockResponse answers every matching
     * request, so repeated calls get the same code and body.
     */
    public MockResponse answer(final String request, final int code, final String body) {
        final MockResponse answer = new MockResponse().setResponseCode(code).setBody(body);
        answers.put(request, answer);
        return answer;
    }

    /**
     * The connection is closed before any answer: a network error.
     */
    public void disconnect(final String request) {
        answers.put(request, new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
    }

    /**
     * No answer ever comes.
     */
    public void hang(final String request) {
        answers.put(request, new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
    }

    /**
     * The first request of that kind not taken yet, while the main looper runs. Requests of other
     * kinds stay for later takes, since concurrent calls may arrive in any order.
     */
    public RecordedRequest take(final String request) throws InterruptedException {
        // A five-second deadline, then fail(); each round idles the looper so main-thread work can
        // send the next request.
        final long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            // Waits at most 10 ms, so the looper keeps being idled between polls.
            final RecordedRequest recorded = server.takeRequest(10, TimeUnit.MILLISECONDS);
            if (recorded != null) {
                received.add(recorded);
            }
            for (final RecordedRequest candidate : received) {
                if (request.equals(candidate.getMethod() + " " + candidate.getPath().substring(PREFIX.length()))) {
                    // The removal inside the for-each is followed by an immediate return, so the
                    // iterator is never advanced after the change.
                    received.remove(candidate);
                    return candidate;
                }
            }
        }
        // fail() throws AssertionError, so the null return is never reached.
        fail("No request " + request);
        return null;
    }

    /**
     * The next request received, without running the main looper.
     */
    public RecordedRequest next() throws InterruptedException {
        // Blocks up to five seconds; a request that waits on main-looper work will not arrive
        // here, because nothing runs the looper.
        final RecordedRequest recorded = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(recorded);
        return recorded;
    }

    /**
     * Polls every 5 ms for up to five seconds, idling the main looper before each check so posted
     * callbacks and events can run.
     */
    public void until(final Callable<Boolean> condition) throws Exception {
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

    /**
     * Runs the main looper for a while, for answers that must have no visible effect.
     */
    public void idle(final long millis) throws InterruptedException {
        // Unlike until(), nothing ends this loop early: it always runs for the full time.
        final long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
    }

    /**
     * Filters the recorded events by runtime type and keeps their order; an empty list means none
     * matched.
     */
    public <T> List<T> events(final Class<T> type) {
        final List<T> found = new ArrayList<>();
        for (final Object event : events) {
            if (type.isInstance(event)) {
                found.add(type.cast(event));
            }
        }
        return found;
    }

    /**
     * Registers agent1 through UniversalAgent with the given sign-in answer, and takes its
     * requests.
     */
    public void register(final String signInAnswer) throws Exception {
        // Set before the call, so registration starts with an FCM token already stored.
        Fcm.setToken(context(), "fcm-1");
        answer("POST public/appRegister", 200, "{\"login\":\"agent1\",\"password\":\"secret\"}");
        answer("POST public/signIn", 200, signInAnswer);
        answer("POST user/sessions", 201, "");
        final Calls calls = new Calls();
        // take() matches by key, so the three takes below pass whatever order the requests arrive
        // in.
        Universal.agent().register(Environment.PROD, "reg-token", "1234", calls);
        take("POST public/appRegister");
        take("POST public/signIn");
        take("POST user/sessions");
        until(calls.has("onRegisterSuccess"));
        // Clears the events raised during registration, so tests see only their own.
        events.clear();
    }

    public void register() throws Exception {
        register(SESSION);
    }

    public void fetchUsecases() throws Exception {
        answer("GET user/usecases", 200, USECASES);
        final Calls calls = new Calls();
        Universal.agent().fetchUsecases(calls);
        take("GET user/usecases");
        until(calls.has("onFetchUsecasesSuccess"));
    }

    /**
     * Invites a guest by URL under case report "c1" and returns the invitation's suffix.
     */
    public String inviteByUrl(final Calls calls) throws Exception {
        answer("POST user/mobile-invitations", 200, "{\"mobileInvitation\":{\"url\":\"https://lanmezo.example/i/1\"}}");
        answer("POST user/case-reports", 201, "{\"caseReport\":{\"id\":\"c1\"}}");
        // The invite object is passed to inviteGuest and read afterwards for its suffix.
        final GuestInvite invite = new GuestInvite.UrlInvite(Universal.agent().guestUsecase(), null, "Guest");
        Universal.agent().inviteGuest(invite, calls);
        take("POST user/mobile-invitations");
        take("POST user/case-reports");
        // Done once Agent holds a pending case report; calls is left for the test to inspect.
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Agent.getPendingCaseReport(context()) != null;
            }
        });
        return invite.suffix();
    }

    /**
     * Records the name of every callback method called, with its argument if any.
     */
    public static class Calls implements UniversalAgent.RegisterCallback, UniversalAgent.SignInCallback,
            UniversalAgent.FetchUsecasesCallback, UniversalAgent.InviteGuestUrlCallback, UniversalAgent.RevokeInviteCallback,
            UniversalAgent.UnregisterCallback, AgentClient.CreateRecordingCallback {
        /**
         * Copy-on-write because callbacks may land on other threads while until() reads the list
         * on the test thread.
         */
        public final List<String> calls = new CopyOnWriteArrayList<>();

        public Callable<Boolean> has(final String call) {
            return new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return calls.contains(call);
                }
            };
        }

        @Override public void onRegisterSuccess(final LanmeZoCredentials credentials) { calls.add("onRegisterSuccess"); }
        @Override public void onRegisterFailure() { calls.add("onRegisterFailure"); }
        /**
         * A success with a session also records its token, e.g. "onSignInSuccess t1" for SESSION.
         */
        @Override public void onSignInSuccess(final LanmeZoSession session) { calls.add("onSignInSuccess " + session.token); }
        @Override public void onSignInError() { calls.add("onSignInError"); }
        @Override public void onSignInFailure() { calls.add("onSignInFailure"); }
        @Override public void onFetchUsecasesSuccess() { calls.add("onFetchUsecasesSuccess"); }
        @Override public void onFetchUsecasesFailure() { calls.add("onFetchUsecasesFailure"); }
        @Override public void onInviteGuestUrl(final String url) { calls.add("onInviteGuestUrl " + url); }
        @Override public void onInviteGuestSuccess() { calls.add("onInviteGuestSuccess"); }
        @Override public void onInviteGuestFailure() { calls.add("onInviteGuestFailure"); }
        @Override public void onRevokeInviteSuccess() { calls.add("onRevokeInviteSuccess"); }
        @Override public void onRevokeInviteFailure() { calls.add("onRevokeInviteFailure"); }
        @Override public void onUnregisterSuccess() { calls.add("onUnregisterSuccess"); }
        @Override public void onCreateRecordingSuccess(final String recordingId) { calls.add("onCreateRecordingSuccess " + recordingId); }
        @Override public void onCreateRecordingFailure() { calls.add("onCreateRecordingFailure"); }
    }
}
