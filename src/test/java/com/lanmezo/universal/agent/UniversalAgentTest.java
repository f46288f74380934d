/*
 * Drives the agent's push handling end to end under Robolectric. Data messages are either fed into
 * UniversalFcmListenerService or posted straight onto the Rtcc bus. The tests then read back three
 * things: the notifications held by the shadow NotificationManager, the requests MockApi recorded,
 * and the library's status. Guest-ready notifications are looked up by their join URL as tag plus
 * a fixed id, which keeps several ringing guests apart. ShadowLooper advances time to reach the
 * one-minute timeout. Every service and notification lookup is built on Universal.context(), so
 * the stored agent state in use is the library's own.
 */
package com.lanmezo.universal.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.event.UniversalAgentCallRequestEvent;
import com.lanmezo.universal.agent.event.UniversalAgentGuestReadyEvent;
import com.lanmezo.universal.internal.fcm.UniversalFcmListenerService;
import com.lanmezo.universal.internal.fcm.UniversalFcmMessageEvent;
import com.lanmezo.universal.internal.service.UniversalService;
import com.lanmezo.universal.internal.ui.UniversalNotification;
import com.lanmezo.universal.model.Input;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

/**
 * Push messages and the incoming-call notifications they ring, answered from the notification,
 * from the full-screen screen, or by the timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class UniversalAgentTest {

    /**
     * As a JUnit rule, MockApi wraps each test; the tests use it to queue answers, take recorded
     * requests by method and path, wait on conditions and list the events posted during the test.
     */
    @Rule
    public final MockApi api = new MockApi();

    /**
     * Robolectric's shadow keeps every posted notification, so the tests can count them and look
     * them up by tag and id.
     */
    private static ShadowNotificationManager notifications(final Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Returns null once the notification was cancelled, which is how the tests tell whether a
     * guest is still ringing.
     */
    private static Notification guestReady(final String url) {
        return notifications(Universal.context()).getNotification(url, R.id.universal_guest_ready_notification_id);
    }

    /**
     * The service on the library's context: Robolectric gives each test a new application, while
     * Universal keeps the first one it was given, and with it the stored agent state.
     */
    private static UniversalFcmListenerService service() {
        // Built with new rather than through Robolectric so that its base context can be chosen
        // below.
        final UniversalFcmListenerService service = new UniversalFcmListenerService();
        // attachBaseContext is protected on ContextWrapper, hence the reflective call; without a
        // base context the service could neither post notifications nor reach stored state.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, service, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, Universal.context()));
        return service;
    }

    /**
     * Delivers a single data pair through a fresh service, the way one push message arrives.
     */
    private static void push(final String key, final String value) {
        service().onMessageReceived(new RemoteMessage.Builder("sender").addData(key, value).build());
    }

    /**
     * Invites a guest by URL, then delivers the guest-ready message of that guest, whose join URL
     * names the invitation's suffix in its callee id.
     */
    private String ringInvitedGuest() throws Exception {
        // Registration and the use cases come first, as an invitation needs the guest use case;
        // the case report the invitation opens is c1, as the PATCH paths below show.
        api.register();
        api.fetchUsecases();
        // inviteByUrl returns the invitation's suffix, appended after _agent1_ so the callee id
        // matches the pending invitation; a suffix abc gives _agent1_abc.
        final String url = "https://lanmezo.example/join?lanmezo=REF&role=host&calleeid=_agent1_" + api.inviteByUrl(new MockApi.Calls());
        // Queued before the event is posted, because receiving the guest-ready event sends the
        // notification_received report right away.
        api.answer("PATCH user/case-reports/c1", 204, "");
        Rtcc.instance().bus().post(new UniversalAgentGuestReadyEvent(new UniversalAgentGuestReadyEvent.Message(1L, url)));
        assertEquals("{\"caseReport\":{\"state\":\"notification_received\"}}", api.take("PATCH user/case-reports/c1").getBody().readUtf8());
        return url;
    }

    /**
     * One message carries three keys. The guest_ready URL rings a notification, the call request
     * whose JSON has no URL adds none, and the unknown key is ignored, so exactly one notification
     * shows. The message as a whole is posted once as a UniversalFcmMessageEvent.
     */
    @Test
    public void pushesAreHandledByKeyAndARefreshedTokenIsSentOnSignIn() throws Exception {
        api.register();
        final String url = "https://lanmezo.example/join?lanmezo=REF&role=host&calleeid=_agent1_abc";
        final UniversalFcmListenerService service = service();

        service.onMessageReceived(new RemoteMessage.Builder("sender")
                .addData("guest_ready", "{\"url\":\"" + url + "\"}")
                .addData("agent_call_request", "{}")
                .addData("unknown", "x")
                .build());

        assertNotNull(guestReady(url));
        assertEquals(1, notifications(Universal.context()).size());
        assertEquals(1, api.events(UniversalFcmMessageEvent.class).size());

        // The refreshed token is sent with the stored session, so its answer must be queued before
        // onNewToken.
        api.answer("PATCH user/uappToken", 204, "");
        service.onNewToken("fcm-2");
        assertEquals("{\"uappToken\":{\"token\":\"fcm-2\"}}", api.take("PATCH user/uappToken").getBody().readUtf8());
    }

    @Test
    public void aReadyGuestRingsAndAcceptingReportsItAndJoinsTheSession() throws Exception {
        final String url = ringInvitedGuest();
        // The reference lookup is held unanswered, so the session is read below while still
        // INITIALIZING.
        api.hang("GET attendee/references/REF");

        // Action index 1 accepts: it cancels the notification, reports call_accepted and starts a
        // session from the URL's lanmezo and role parameters.
        guestReady(url).actions[1].actionIntent.send();
        // The pending intent is handled on the main looper, which must run before anything is
        // asserted.
        ShadowLooper.idleMainLooper();

        assertNull(guestReady(url));
        assertEquals(Universal.Status.INITIALIZING, Universal.status());
        assertEquals("REF", UniversalService.getConfiguration().lanmezo());
        assertEquals(Input.Role.HOST, UniversalService.getConfiguration().role());
        assertEquals("{\"caseReport\":{\"state\":\"call_accepted\"}}", api.take("PATCH user/case-reports/c1").getBody().readUtf8());
    }

    /**
     * The links carry what the library's own requests put in them: ExternalNotification's host
     * role and the guest's callee id, NotifyAgent's guest role and the requesting agent's login.
     */
    @Test
    public void acceptedGuestReadyAndAgentCallLinksReachTheirCalleeAndGoActive() throws Exception {
        api.register();
        api.answer("GET attendee/references/REF", 200, "{\"reference\":{}}");
        api.answer("POST external/case-reports", 201, "{\"caseReport\":{\"id\":\"c9\"}}");
        // Both conditions are polled by api.until, since placing and answering calls happen
        // asynchronously.
        final Callable<Boolean> active = () -> Universal.is(Universal.Status.ACTIVE);
        final Callable<Boolean> placed = () -> Rtcc.instance().call().get() != null && Rtcc.instance().call().get().status() == Call.Status.PROCEEDING;

        // A guest-ready link has role=host and the guest's calleeid, so the agent signs in as
        // agent1 and calls _guest1_s1.
        Universal.agent().onGuestReadyAccepted(new UniversalAgentGuestReadyEvent.Message(1L,
                "https://x.lanmezo.com/?lanmezo=REF&role=host&calleeid=_guest1_s1"));
        api.until(placed);
        assertEquals("agent1", Rtcc.instance().user().uid());
        assertEquals("_guest1_s1", Rtcc.instance().call().get().participants()[0].uid());
        // Only once the far side answers does the library become ACTIVE; ending the call frees
        // Rtcc for the second one.
        Rtcc.instance().farSide().answer();
        api.until(active);
        Rtcc.instance().farSide().endCall();

        // An agent call request has role=guest and the requesting agent's login as calleeid. The
        // accepting side connects under a generated uid starting with _agent1_. That uid is sent
        // on case report c9, which was created through the external endpoint answered above.
        Universal.agent().onAgentCallRequestAccepted(new UniversalAgentCallRequestEvent.Message(2L,
                "https://x.lanmezo.com/?lanmezo=REF&role=guest&calleeid=agent2"));
        api.until(placed);
        assertEquals("agent2", Rtcc.instance().call().get().participants()[0].uid());
        final String accepting = Rtcc.instance().user().uid();
        assertTrue(accepting, accepting.startsWith("_agent1_"));
        assertTrue(api.take("PATCH external/case-reports/c9").getBody().readUtf8().contains("\"uid\":\"" + accepting + "\""));
        Rtcc.instance().farSide().answer();
        api.until(active);
    }

    @Test
    public void anUnansweredGuestIsDeniedAfterOneMinute() throws Exception {
        final String url = ringInvitedGuest();

        // After 59 seconds the notification is still shown; one more second reaches the minute,
        // which cancels it and reports call_declined.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertNotNull(guestReady(url));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertNull(guestReady(url));
        assertEquals("{\"caseReport\":{\"state\":\"call_declined\"}}", api.take("PATCH user/case-reports/c1").getBody().readUtf8());
    }

    /**
     * Guests ringing together: a guest ringing again starts its minute over, each notification
     * answers for its own guest, and cancelling them all leaves other timeouts running.
     */
    @Test
    public void ringingGuestsAreEachAnsweredForThemselvesAndCancelledAlone() throws Exception {
        api.register();
        final String first = "https://lanmezo.example/join?lanmezo=REF&role=host&calleeid=_agent1_a";
        final String second = "https://lanmezo.example/join?lanmezo=REF&role=host&calleeid=_agent1_b";
        // First rings at 0 s. At 30 s it rings again, which restarts its minute, and second starts
        // ringing.
        Rtcc.instance().bus().post(new UniversalAgentGuestReadyEvent(new UniversalAgentGuestReadyEvent.Message(1L, first)));
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        Rtcc.instance().bus().post(new UniversalAgentGuestReadyEvent(new UniversalAgentGuestReadyEvent.Message(1L, first)));
        Rtcc.instance().bus().post(new UniversalAgentGuestReadyEvent(new UniversalAgentGuestReadyEvent.Message(2L, second)));
        // At 75 s the first ring's minute is over, but the restarted one lasts until 90 s, so
        // first is still shown.
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        assertNotNull(guestReady(first));

        // Using first's notification removes only that one; second, tagged with its own URL, keeps
        // ringing.
        guestReady(first).actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertNull(guestReady(first));
        assertNotNull(guestReady(second));

        final String agent = "https://lanmezo.example/join?lanmezo=REF&role=guest&calleeid=agent2";
        // The agent call request is posted before all guest-ready notifications are cancelled, so
        // its notification and timeout stay with the clock.
        Rtcc.instance().bus().post(new UniversalAgentCallRequestEvent(new UniversalAgentCallRequestEvent.Message(3L, agent)));
        UniversalNotification.GUEST_READY.cancel(Universal.context());
        assertNull(guestReady(second));
        // A minute later the agent call request's own timeout has removed its notification too,
        // leaving none at all.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertEquals(0, notifications(Universal.context()).size());
    }

    @Test
    public void theFullScreenAnswerDeclinesAnAgentCallAndCloses() throws Exception {
        api.register();
        final String url = "https://lanmezo.example/join?lanmezo=REF&role=guest&calleeid=agent2";
        Rtcc.instance().bus().post(new UniversalAgentCallRequestEvent(new UniversalAgentCallRequestEvent.Message(1L, url)));
        final Notification notification = notifications(Universal.context())
                .getNotification(url, R.id.universal_agent_call_request_notification_id);

        // Robolectric saves the intent behind the full-screen PendingIntent, so
        // UniversalAgentCallPendingActivity can be built from exactly what the notification would
        // open.
        final Intent intent = shadowOf(notification.fullScreenIntent).getSavedIntent();
        final UniversalAgentCallPendingActivity activity = Robolectric.buildActivity(UniversalAgentCallPendingActivity.class, intent).setup().get();
        // The activity asks its question in an AlertDialog, whose negative button declines the
        // call.
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("An agent is asking you to join a call.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Declining cancels the call request's notification and finishes the activity.
        assertEquals(0, notifications(Universal.context()).size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPingShowsItsHtmlTitleAndTextElseTheRawValue() {
        // A JSON value gives title and text, with the HTML markup of the title dropped.
        push("ping", "{\"title\":\"<b>Hello</b>\",\"text\":\"World\"}");
        Notification ping = notifications(Universal.context()).getNotification(R.id.universal_ping_notification_id);
        assertEquals("Hello", ping.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("World", ping.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A value that is not JSON becomes the text under a fixed default title, replacing the
        // earlier ping under the same id.
        push("ping", "plain");
        ping = notifications(Universal.context()).getNotification(R.id.universal_ping_notification_id);
        assertEquals("\ud83d\udd25 Firebase Cloud Messaging", ping.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("plain", ping.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
