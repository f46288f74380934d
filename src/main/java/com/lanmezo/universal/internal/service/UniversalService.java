/*
 * Runs a single support session as static state, moved along by network callbacks and engine bus
 * events. start() stores the configuration and registers SESSION. Each asynchronous answer
 * captures the configuration it started with and goes on only while isCurrent confirms it is still
 * the running one, so callbacks from an ended or replaced session are dropped. end() is the one
 * exit: it withdraws an open agent request, disconnects, clears the configuration and returns the
 * status to IDLE, which lets start() run again.
 */
package com.lanmezo.universal.internal.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.consent.ConsentRequestEvent;
import com.lanmezo.universal.event.UniversalAgentRequestEvent;
import com.lanmezo.universal.event.UniversalCallReportEvent;
import com.lanmezo.universal.event.UniversalConfigurationErrorEvent;
import com.lanmezo.universal.event.UniversalStatusEvent;
import com.lanmezo.universal.internal.agent.AgentClient;
import com.lanmezo.universal.internal.api.Acd;
import com.lanmezo.universal.internal.api.EmptyCallback;
import com.lanmezo.universal.internal.api.Headers;
import com.lanmezo.universal.internal.api.LanmeZoClient;
import com.lanmezo.universal.internal.api.model.AgentCancel;
import com.lanmezo.universal.internal.api.model.LanmeZoSession;
import com.lanmezo.universal.internal.api.model.QualityOfService;
import com.lanmezo.universal.internal.event.LiveSightVideoProfileEvent;
import com.lanmezo.universal.internal.report.CaseReportClient;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.ui.SurveyActivity;
import com.lanmezo.universal.media.UploaderService;
import com.lanmezo.universal.model.AgentRequest;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Input;
import com.lanmezo.universal.model.Recording;
import com.lanmezo.universal.ui.UniversalLoadingActivity;
import com.lanmezo.universal.util.Environment;
import com.lanmezo.universal.util.Trace;

import net.midanex.sdk.Event;
import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoProfileEvent;
import net.midanex.sdk.event.global.ConnectionEvent;

/**
 * Runs one session at a time, on the main thread, from Universal.start to its end:
 * <ol>
 * <li>INITIALIZING: an attendee's invitation is resolved, then the reference; the case report is
 * opened; a pending consent is asked through a ConsentRequestEvent and waited for.</li>
 * <li>CONNECTING: the engine connects, then the agent is reached: through an agent request
 * (mode ACD_EXTERNAL), the engine's ACD queue (acdmask/acdvalue), or a notification to the
 * callee (WAIT modes); then the call is placed.</li>
 * <li>ACTIVE once the far side answers. When the call ends, the end is reported, the quality of
 * service uploaded and the survey offered.</li>
 * </ol>
 * The loading screen is shown from the start until the session is active or over. Any failure to
 * resolve the session posts a UniversalConfigurationErrorEvent and ends it.
 */
public final class UniversalService {
    private static final String TAG = "UniversalService: ";

    /**
     * While true, DataChannelAction sends no in-band message and the call screen reads none: an
     * attendee, one of many in a conference, neither takes nor answers the remote commands.
     */
    public static boolean ignoreAndFilterInbandDatachannel;

    private static final UniversalService SESSION = new UniversalService();
    /**
     * Every change goes through setStatus, which also posts a UniversalStatusEvent.
     */
    private static Universal.Status status = Universal.Status.IDLE;
    /**
     * Compared by reference in isCurrent. Clearing it in end() therefore invalidates every
     * callback still pending.
     */
    private static Configuration configuration;
    private static AgentRequest agentRequest;
    /**
     * Non-null from the moment a recording start is seen until its stop is handled.
     */
    private static Recording recording;
    /**
     * Wall-clock milliseconds at which the call turned ACTIVE. onCallEnded subtracts it from the
     * end time to get the duration for the quality-of-service upload.
     */
    private static long activeSince;

    private UniversalService() {
    }

    public static Universal.Status status() {
        return status;
    }

    /**
     * The running session's configuration; null when no session runs.
     */
    public static Configuration getConfiguration() {
        return configuration;
    }

    /**
     * The running session's agent request, if it made one.
     */
    public static AgentRequest getAgentRequest() {
        return agentRequest;
    }

    /**
     * Returns false, and changes nothing, while a session runs.
     */
    public static boolean start(final Configuration configuration) {
        Trace.d(TAG + "start() " + configuration);
        if (status != Universal.Status.IDLE) {
            return false;
        }
        // The configuration is stored before registering and posting the status, so any handler
        // reached from then on already sees it.
        UniversalService.configuration = configuration;
        ignoreAndFilterInbandDatachannel = configuration.role() == Input.Role.ATTENDEE;
        agentRequest = null;
        recording = null;
        Universal.register(SESSION);
        setStatus(Universal.Status.INITIALIZING);

        final Context context = Universal.context();
        // The new-task flag lets the loading screen start from a context that is not an Activity.
        context.startActivity(new Intent(context, UniversalLoadingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

        // The invitation answer first fills mpid, uid, suffix and sometimes the case id, and only
        // then is the reference fetched.
        if (configuration.invitation() != null) {
            fetchInvitation(configuration);
        } else {
            fetchReference(configuration);
        }
        return true;
    }

    /**
     * Hangs up a call in progress, which ends the session as any call end does; otherwise
     * withdraws what the session waits for and ends it.
     */
    public static void stop() {
        Trace.d(TAG + "stop()");
        if (status == Universal.Status.IDLE) {
            return;
        }
        final net.midanex.sdk.Call call = Rtcc.instance().call().get();
        if (call != null && call.status() != net.midanex.sdk.Call.Status.ENDED) {
            // Returns without ending: the hangup leads to an ENDED status event, and onCallEnded
            // calls end() from there.
            call.hangup();
            return;
        }
        if (Rtcc.instance().acd().get() != null) {
            // Withdraws a queued ACD request, so a late ready event is not acted on.
            Rtcc.instance().acd().cancel();
        }
        end();
    }

    /**
     * Called by Consent once the user answered: the answer is reported, then the session goes on
     * or, refused, ends.
     */
    public static void onConsentAnswered(final Consent consent) {
        // Ignores answers for any consent object other than the running session's own, compared by
        // reference.
        if (configuration == null || consent != configuration.consent()) {
            return;
        }
        CaseReportClient.onConsentAction(configuration, consent);
        if (consent.isAccepted()) {
            connect();
        } else {
            end();
        }
    }

    /* Initializing */

    private static void fetchInvitation(final Configuration configuration) {
        LanmeZoClient.fetchInvitation(configuration, new LanmeZoClient.InvitationCallback() {
            @Override
            public void onInvitationSuccess(final String mpid, final String uid, final String suffix, final String caseId) {
                if (isCurrent(configuration)) {
                    final Configuration.Builder builder = configuration.edit().mpid(mpid).uid(uid).suffix(suffix);
                    // An empty case id keeps whatever case id the configuration already had.
                    if (!TextUtils.isEmpty(caseId)) {
                        builder.caseId(caseId);
                    }
                    fetchReference(configuration);
                }
            }

            @Override
            public void onInvitationFailure() {
                // fail() checks isCurrent itself, so a failure arriving after the session ended
                // does nothing.
                fail(configuration, "invitation");
            }
        });
    }

    private static void fetchReference(final Configuration configuration) {
        LanmeZoClient.fetchReference(configuration, new LanmeZoClient.FetchReferenceCallback() {
            @Override
            public void onFetchReferenceSuccess(final Configuration referenced) {
                if (!isCurrent(configuration)) {
                    return;
                }
                // The guest's report answers with the case id; the other roles go on at once.
                final boolean waitForCase = CaseReportClient.onReferenceFetched(referenced, new CaseReportClient.CaseReportCallback() {
                    @Override
                    public void onCaseReportSuccess(final String caseId) {
                        if (isCurrent(referenced)) {
                            // Storing the case id here lets the quality-of-service upload after
                            // the call carry it.
                            referenced.edit().caseId(caseId);
                            askConsent();
                        }
                    }

                    @Override
                    public void onCaseReportError() {
                        // An error still moves on to consent, so a failed case report never stalls
                        // the session.
                        if (isCurrent(referenced)) {
                            askConsent();
                        }
                    }
                });
                if (!waitForCase) {
                    askConsent();
                }
            }

            @Override
            public void onFetchReferenceFailure() {
                fail(configuration, "reference");
            }
        });
    }

    private static void askConsent() {
        // Reads the static configuration. Every caller has either just confirmed it is current or
        // runs within the current session.
        final Consent consent = configuration.consent();
        if (consent != null && consent.isPending()) {
            // The session waits in INITIALIZING until onConsentAnswered resumes it or ends it.
            Rtcc.instance().bus().post(new ConsentRequestEvent(consent));
        } else {
            connect();
        }
    }

    /* Connecting */

    /**
     * A host is known to the engine by its uid, else (a guest-ready link names only the callee) by
     * the signed-in agent's login; a guest or attendee by "_uid_suffix", the callee id the agent
     * is given to reach it, with the signed-in agent's login when the link has no uid.
     */
    private static void connect() {
        setStatus(Universal.Status.CONNECTING);
        if (configuration.role() != Input.Role.HOST && TextUtils.isEmpty(configuration.suffix())) {
            // A guest or attendee without a suffix gets a random one, so its identity below always
            // has a suffix part.
            configuration.edit().suffix(LanmeZoClient.generateRandomSuffix());
        }
        final LanmeZoSession session = LanmeZoSession.get(Universal.context());
        if (configuration.role() == Input.Role.HOST && TextUtils.isEmpty(configuration.uid()) && session != null) {
            configuration.edit().uid(session.login);
        }
        final String uid = TextUtils.isEmpty(configuration.uid()) && session != null ? session.login : configuration.uid();
        // For example, a guest with uid "a1" and suffix "b2" connects as "_a1_b2". A host uses its
        // uid as it stands.
        final String identity = configuration.role() == Input.Role.HOST ? configuration.uid()
                : "_" + uid + "_" + configuration.suffix();
        try {
            Rtcc.instance().connect(identity, configuration.displayName());
        } catch (final IllegalArgumentException e) {
            Trace.e(e);
            // The engine rejecting the identity is reported as an "identity" failure and ends the
            // session.
            fail(configuration, "identity");
        }
    }

    @Event
    public void onConnectionEvent(final ConnectionEvent event) {
        // Only the first successful connection while CONNECTING moves on, so a reconnection during
        // a call does not place a second call.
        if (event.status() != ConnectionEvent.Status.CONNECTED || status != Universal.Status.CONNECTING) {
            return;
        }
        final Configuration configuration = UniversalService.configuration;
        CaseReportClient.onConnected(configuration, Rtcc.instance().user());
        // Routes are tried in this order, so a WAIT mode configuration that also sets an acdMask
        // goes through the ACD queue and never notifies anyone.
        if (configuration.mode() == Input.Mode.ACD_EXTERNAL) {
            requestAgent(configuration);
        } else if (configuration.acdMask() != null || configuration.acdValue() != null) {
            // This route continues in onAcdReadyEvent once the engine reports the queue ready.
            Rtcc.instance().acd().request(Acd.createMessage(Universal.context(), configuration));
        } else if (configuration.mode() == Input.Mode.WAIT_EXTERNAL || configuration.mode() == Input.Mode.WAIT_INTERNAL) {
            LanmeZoClient.notifyAgent(configuration, new LanmeZoClient.NotifyAgentCallback() {
                @Override
                public void onNotifyAgentSuccess() {
                    if (isCurrent(configuration)) {
                        placeCall();
                    }
                }

                @Override
                public void onNotifyAgentFailure() {
                    fail(configuration, "notification");
                }
            });
        } else {
            placeCall();
        }
    }

    /**
     * A request the server can serve leads to the call; a closed or unavailable service ends the
     * session, and the loading screen stays to show it.
     */
    private static void requestAgent(final Configuration configuration) {
        // A PENDING placeholder with no id. end() withdraws only WAITING_TIME and ATTENDEE_REQUEST
        // requests, so ending before the server answers sends no cancel.
        agentRequest = new AgentRequest(null, AgentRequest.Status.PENDING, 0);
        LanmeZoClient.get(Environment.with(configuration)).requestAgent(
                Headers.Authorization.REFERENCE.with(configuration.lanmezo()),
                new com.lanmezo.universal.internal.api.model.AgentRequest.Request(configuration))
                .enqueue(new Callback<com.lanmezo.universal.internal.api.model.AgentRequest.Response>() {
                    @Override
                    public void onResponse(final Call<com.lanmezo.universal.internal.api.model.AgentRequest.Response> call,
                                           final Response<com.lanmezo.universal.internal.api.model.AgentRequest.Response> response) {
                        if (!isCurrent(configuration)) {
                            return;
                        }
                        if (!response.isSuccessful() || response.body() == null) {
                            // A non-2xx answer or an empty body fails with the HTTP code in the
                            // reason, for example "agent request 503".
                            fail(configuration, "agent request " + response.code());
                            return;
                        }
                        agentRequest = response.body().toAgentRequest();
                        // Posted before deciding, so listeners also learn of a closed or
                        // unavailable outcome that ends the session.
                        Rtcc.instance().bus().post(new UniversalAgentRequestEvent(agentRequest));
                        if (agentRequest.status() == AgentRequest.Status.ATTENDEE_REQUEST
                                || agentRequest.status() == AgentRequest.Status.WAITING_TIME) {
                            placeCall();
                        } else {
                            end();
                        }
                    }

                    @Override
                    public void onFailure(final Call<com.lanmezo.universal.internal.api.model.AgentRequest.Response> call, final Throwable t) {
                        // Network or decoding failures give the same error without a code.
                        fail(configuration, "agent request");
                    }
                });
    }

    @Event
    public void onAcdReadyEvent(final AcdReadyEvent event) {
        // A request that has been cancelled, as stop() does, no longer places a call.
        if (status == Universal.Status.CONNECTING && !event.request().isCancelled()) {
            placeCall();
        }
    }

    /**
     * A host calls its callee id, an attendee the meeting point, a guest the agent's uid, or its
     * callee id when it has none (an agent asked to join by another).
     */
    private static void placeCall() {
        final String callee;
        if (configuration.role() == Input.Role.HOST) {
            callee = configuration.calleeId();
        } else if (configuration.role() == Input.Role.ATTENDEE) {
            callee = configuration.mpid();
        } else {
            // Example: a guest whose uid is empty calls configuration.calleeId() instead.
            callee = TextUtils.isEmpty(configuration.uid()) ? configuration.calleeId() : configuration.uid();
        }
        // A null result from create is treated as a failure to place the call.
        if (Rtcc.instance().call().create(callee, new net.midanex.sdk.Call.Parameters()) == null) {
            fail(configuration, "call");
        }
    }

    /* Call */

    @Event
    public void onCallStatusEvent(final StatusEvent event) {
        final Configuration configuration = UniversalService.configuration;
        // Null once the session has ended, so later call events are neither reported nor acted on.
        if (configuration == null) {
            return;
        }
        // Every status change is reported first, whatever the switch below does with it.
        CaseReportClient.onCallStatusEvent(event, configuration);
        switch (event.status()) {
            case ACTIVE:
                activeSince = System.currentTimeMillis();
                setStatus(Universal.Status.ACTIVE);
                CallActivity.start(Universal.context());
                break;
            case ENDED:
                onCallEnded(event.call());
                break;
            default:
                break;
        }
    }

    private static void onCallEnded(final net.midanex.sdk.Call call) {
        // Posted for every end, including calls that never became active.
        Rtcc.instance().bus().post(new UniversalCallReportEvent(call.endReason()));
        if (status == Universal.Status.ACTIVE) {
            // Whole seconds by integer division: ACTIVE at 1000000 and an end at 1125400 gives 125
            // seconds.
            final long duration = (System.currentTimeMillis() - activeSince) / 1000;
            LanmeZoClient.uploadQualityOfService(new QualityOfService(configuration.lanmezo(), configuration.caseId(), duration,
                    Rtcc.instance().stats().realTimePlatformName(), String.valueOf(call.endReason())),
                    new LanmeZoClient.UploadQualityOfServiceCallback() {
                        @Override
                        public void onUploadQualityOfServiceSuccess(final String recordUrl) {
                            Trace.d(TAG + "onUploadQualityOfServiceSuccess() " + recordUrl);
                        }

                        @Override
                        public void onUploadQualityOfServiceFailure() {
                            Trace.w(TAG + "onUploadQualityOfServiceFailure()");
                        }
                    });
            // Started before end() clears the configuration it is handed.
            SurveyActivity.start(Universal.context(), configuration);
        }
        // Every call end finishes the session, whether or not it reached ACTIVE.
        end();
    }

    /**
     * The call screen takes the profile in the two values it knows; a profile cleared is not
     * passed on.
     */
    @Event
    public void onVideoProfileEvent(final VideoProfileEvent event) {
        if (event.profile() != null) {
            Rtcc.instance().bus().post(new LiveSightVideoProfileEvent(event));
        }
    }

    /**
     * Only a host, signed in as an agent, records the recording on the server: created when it
     * starts, then marked started, and stopped when it stops; a later start in the same call is a
     * new recording.
     */
    @Event
    public void onRecordingEvent(final RecordingEvent event) {
        final Configuration configuration = UniversalService.configuration;
        // Guests and attendees ignore recording events.
        if (configuration == null || configuration.role() != Input.Role.HOST) {
            return;
        }
        final RecordingModule module = event.call().conference().recording();
        // Only the first start seen while nothing is tracked creates a recording. Repeated start
        // events are ignored until a stop.
        if (module.isStarted() && recording == null) {
            final Recording created = new Recording();
            // Set before the asynchronous create, so an event arriving meanwhile does not create a
            // second recording. The id is filled in when the server answers.
            recording = created;
            AgentClient.createRecording(configuration, new AgentClient.CreateRecordingCallback() {
                @Override
                public void onCreateRecordingSuccess(final String id) {
                    created.id = id;
                    created.started = true;
                    AgentClient.updateRecording(created, com.lanmezo.universal.internal.agent.model.Recording.Status.STARTED);
                }

                @Override
                public void onCreateRecordingFailure() {
                    Trace.w(TAG + "onCreateRecordingFailure()");
                }
            });
        } else if (module.isStopped()) {
            AgentClient.updateRecording(recording, com.lanmezo.universal.internal.agent.model.Recording.Status.STOPPED);
            // Clearing the recording lets a later start in the same call create a new recording.
            recording = null;
        }
    }

    /* End */

    private static void fail(final Configuration configuration, final String reason) {
        if (isCurrent(configuration)) {
            Trace.e(TAG + "fail() " + reason);
            Rtcc.instance().bus().post(new UniversalConfigurationErrorEvent(reason));
            end();
        }
    }

    private static void end() {
        if (status == Universal.Status.IDLE) {
            return;
        }
        // The server keeps an agent request open until its call is active, unless it is withdrawn.
        if (status != Universal.Status.ACTIVE && agentRequest != null && (agentRequest.status() == AgentRequest.Status.WAITING_TIME
                || agentRequest.status() == AgentRequest.Status.ATTENDEE_REQUEST)) {
            LanmeZoClient.get(Environment.with(configuration)).cancelAgent(
                    Headers.Authorization.REFERENCE.with(configuration.lanmezo()), agentRequest.id(),
                    new AgentCancel.Request()).enqueue(new EmptyCallback());
        }
        // The cancel above still reads the configuration, so it must be sent before the
        // configuration is cleared here.
        Universal.unregister(SESSION);
        Rtcc.instance().disconnect();
        // With the configuration null, isCurrent is false for every captured configuration, and
        // pending callbacks stop.
        configuration = null;
        ignoreAndFilterInbandDatachannel = false;
        // IDLE is set last, so a listener reacting to this status event can already call start()
        // again.
        setStatus(Universal.Status.IDLE);
        if (!Universal.media().uploads().isEmpty()) {
            // Uploads left in the media queue are handed to the uploader service once the session
            // is over.
            UploaderService.start(Universal.context());
        }
    }

    private static boolean isCurrent(final Configuration configuration) {
        // Needs both a matching instance and a running status, so a configuration from an earlier
        // session is never taken as current.
        return configuration == UniversalService.configuration && status != Universal.Status.IDLE;
    }

    private static void setStatus(final Universal.Status status) {
        UniversalService.status = status;
        // Posts on every call, even when the status has not changed.
        Rtcc.instance().bus().post(new UniversalStatusEvent(status));
    }
}
