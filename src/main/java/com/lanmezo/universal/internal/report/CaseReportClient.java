/*
 * Turns call lifecycle events into case reports sent to a remote API through Retrofit. The events
 * covered are invite suffix creation and revocation, answers to guest-ready and call-request
 * messages, reference fetches, connection, call status changes, button actions, chat messages,
 * consent and location. Each public entry point picks a NewCaseReport payload, then routes it by
 * the participant's role. A host signs in through AgentClient and uses the session token and
 * session environment. A guest or attendee sends a REFERENCE header built from
 * configuration.lanmezo() to the environment derived from the configuration, using the external
 * endpoints. The case id comes from a pending case report or from the configuration, and most
 * handlers send nothing while it is empty. Apart from the two creation requests, every request is
 * fire-and-forget through EmptyCallback.
 */
package com.lanmezo.universal.internal.report;

import android.location.Location;
import android.text.TextUtils;

import retrofit2.Callback;
import retrofit2.Response;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.UniversalAgent;
import com.lanmezo.universal.agent.event.UniversalAgentCallRequestEvent;
import com.lanmezo.universal.agent.event.UniversalAgentGuestReadyEvent;
import com.lanmezo.universal.agent.model.GuestInvite;
import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.internal.agent.Agent;
import com.lanmezo.universal.internal.agent.AgentClient;
import com.lanmezo.universal.internal.api.ApiGenerator;
import com.lanmezo.universal.internal.api.EmptyCallback;
import com.lanmezo.universal.internal.api.Headers;
import com.lanmezo.universal.internal.api.model.LanmeZoSession;
import com.lanmezo.universal.internal.messaging.Message;
import com.lanmezo.universal.internal.model.ConfigurationParser;
import com.lanmezo.universal.internal.model.RemoteState;
import com.lanmezo.universal.internal.ui.ScreenCastOverlay;
import com.lanmezo.universal.internal.view.CallButtonImageView;
import com.lanmezo.universal.internal.view.MyVideoProducer;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Input;
import com.lanmezo.universal.util.Environment;

import java.util.HashMap;
import java.util.Map;

import net.midanex.sdk.Call;
import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.User;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.event.call.StatusEvent;

public class CaseReportClient {
    private static final String TAG = "CaseReportClient: ";
    /**
     * Static map shared by every call in the process, passed to ApiGenerator.get together with the
     * environment so one API instance can serve each environment.
     */
    private static final Map<Environment, CaseReportApi> apis = new HashMap<Environment, CaseReportApi>(1);

    /**
     * Every request in this class goes through here: host paths pass session.env, guest and
     * attendee paths pass Environment.with(configuration).
     */
    private static CaseReportApi get(Environment env) {
        return ApiGenerator.get(CaseReportApi.class, apis, env);
    }

    /**
     * Outcome of onSuffixCreated; per request exactly one of the two methods is called, from the
     * Retrofit response or failure callback.
     */
    public interface SuffixCreatedCallback {
        void onSuffixCreatedSuccess(String suffix);
        void onSuffixCreatedError();
    }

    /**
     * Posts a suffix-created report built from the invite, authorized with the caller's session
     * token, and hands the id found in the response body's data to the callback.
     */
    public static void onSuffixCreated(final LanmeZoSession session, GuestInvite invite, final SuffixCreatedCallback callback) {
        final NewCaseReport data = NewCaseReport.suffixCreated(invite);
        String header = Headers.Authorization.TOKEN.with(session.token);

        get(session.env).post(header, data).enqueue(new Callback<NewCaseReport>() {
            @Override
            public void onResponse(retrofit2.Call<NewCaseReport> call, Response<NewCaseReport> response) {
                NewCaseReport body = response.body();
                // Success requires isSuccessful() to be true, a body, and an id inside its data; every other
                // response, like onFailure, goes to onSuffixCreatedError.
                if (response.isSuccessful() && body != null && body.data.id != null) {
                    callback.onSuffixCreatedSuccess(body.data.id);
                } else {
                    callback.onSuffixCreatedError();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<NewCaseReport> call, Throwable t) {
                callback.onSuffixCreatedError();
            }
        });
    }

    /**
     * Patches the given case with a suffix-deleted report; the EmptyCallback means the caller
     * never learns whether it succeeded.
     */
    public static void suffixRevoked(LanmeZoSession session, String suffix, String caseId) {
        NewCaseReport data = NewCaseReport.suffixDeleted(suffix);
        String header = Headers.Authorization.TOKEN.with(session.token);
        get(session.env).patch(header, caseId, data).enqueue(new EmptyCallback());
    }

    /**
     * Reports that a guest-ready notification arrived, but only for the case stored as pending on
     * this device. The suffix is taken from the message URL's configuration and must equal the
     * pending report's suffix, e.g. URL suffix "42" and pending suffix "42" sends, "43" sends
     * nothing.
     */
    public static void onGuestReadyReceived(UniversalAgentGuestReadyEvent.Message message) {
        String suffix = findSuffix(ConfigurationParser.parse(message.url()));
        final PendingCaseReport pendingCaseReport = Agent.getPendingCaseReport(Universal.context());
        // suffix is known to be non-null when equals runs, because the null check comes first in
        // the condition.
        if (pendingCaseReport == null || suffix == null || !suffix.equals(pendingCaseReport.suffix)) { return; }
        // The token only exists after sign-in, so the patch is built inside onSignInSuccess; no
        // other sign-in outcome is overridden, so nothing is sent on those.
        AgentClient.signIn(false, new UniversalAgent.SignInCallback.Simple() {
            @Override public void onSignInSuccess(LanmeZoSession session) {
                String header = Headers.Authorization.TOKEN.with(session.token);
                get(session.env).patch(header, pendingCaseReport.caseReportId, NewCaseReport.notificationReceived()).enqueue(new EmptyCallback());
            }
        });
    }

    /**
     * Accept and deny for both guest-ready and agent call requests share onCallAcceptOrDeny and
     * differ only in the payload.
     */
    public static void onGuestReadyAccepted(UniversalAgentGuestReadyEvent.Message message) {
        onCallAcceptOrDeny(message.url(), NewCaseReport.callAccepted());
    }

    public static void onGuestReadyDenied(UniversalAgentGuestReadyEvent.Message message) {
        onCallAcceptOrDeny(message.url(), NewCaseReport.callDeclined());
    }

    public static void onAgentCallReceived(UniversalAgentCallRequestEvent.Message request) {
    }

    public static void onAgentCallAccepted(UniversalAgentCallRequestEvent.Message message) {
        onCallAcceptOrDeny(message.url(), NewCaseReport.callAccepted());
    }

    public static void onAgentCallDenied(UniversalAgentCallRequestEvent.Message message) {
        onCallAcceptOrDeny(message.url(), NewCaseReport.callDeclined());
    }

    /**
     * Same pending-report and suffix guard as onGuestReadyReceived, then patches the pending case
     * id with the supplied report after sign-in.
     */
    private static void onCallAcceptOrDeny(String url, final NewCaseReport report) {
        String suffix = findSuffix(ConfigurationParser.parse(url));
        final PendingCaseReport pendingCaseReport = Agent.getPendingCaseReport(Universal.context());
        if (pendingCaseReport == null || suffix == null || !suffix.equals(pendingCaseReport.suffix)) { return; }
        AgentClient.signIn(false, new UniversalAgent.SignInCallback.Simple() {
            @Override public void onSignInSuccess(LanmeZoSession session) {
                String header = Headers.Authorization.TOKEN.with(session.token);
                get(session.env).patch(header, pendingCaseReport.caseReportId, report).enqueue(new EmptyCallback());
            }
        });
    }

    /**
     * Outcome of a guest's reference fetch; onCaseReportSuccess receives the id returned by the
     * server.
     */
    public interface CaseReportCallback {
        void onCaseReportSuccess(String caseId);
        void onCaseReportError();
    }

    /**
     * Resolves the invite suffix for a configuration. An explicit suffix wins; otherwise it is the
     * text after the last underscore of the callee id. For example "room_42" gives index 4 and
     * suffix "42".
     */
    private static String findSuffix(Configuration configuration) {
        String suffix = configuration.suffix();
        if (!TextUtils.isEmpty(suffix)) { return suffix; }
        // TextUtils.isEmpty is also true for "", so this reset makes an empty configured suffix
        // come back as null rather than "" when no callee id yields one.
        suffix = null;
        // Fall back on the part of the callee id after the last underscore
        String calleeId = configuration.calleeId();
        if (!TextUtils.isEmpty(calleeId)) {
            int index = calleeId.lastIndexOf("_");
            // index > 0 rejects both a missing underscore (-1) and a leading one, so "_42" yields
            // null. A trailing underscore as in "room_" passes and yields "".
            if (index > 0) {
                suffix = calleeId.substring(index + 1, calleeId.length());
                // Writes the derived suffix back through configuration.edit(), so calling
                // findSuffix changes the configuration it was given.
                configuration.edit().suffix(suffix);
            }
        }
        return suffix;
    }

    /**
     * Returns true only for the guest branch, which is the only one that can invoke the callback.
     * Host and attendee return false and never call it. Guest payloads are chosen in order ACD,
     * suffix, code, direct. So an ACD_EXTERNAL mode with a pin still reports as ACD, and a
     * configuration with both a suffix and a pin reports as suffix.
     */
    public static boolean onReferenceFetched(final Configuration configuration, CaseReportCallback callback) {
        if (isHost(configuration)) {
            onReferenceFetchedAsHost(configuration);
        }
        else if (isGuest(configuration)) {
            if (isAcd(configuration)) {
                onReferenceFetchedAsGuest(configuration, NewCaseReport.referenceFetchedAsGuestAcd(configuration), callback);
            }
            else if (isSuffix(configuration)) {
                onReferenceFetchedAsGuest(configuration, NewCaseReport.referenceFetchedAsGuestSuffix(configuration), callback);
            }
            else if (isCode(configuration)) {
                onReferenceFetchedAsGuest(configuration, NewCaseReport.referenceFetchedAsGuestCode(configuration), callback);
            }
            else {
                onReferenceFetchedAsGuest(configuration, NewCaseReport.referenceFetchedAsGuestDirect(configuration), callback);
            }
            return true;
        }
        else if (isAttendee(configuration)) {
            onReferenceFetchedAsAttendee(configuration);
        }

        return false;
    }

    /**
     * A host only reports when the fetched configuration's suffix matches the pending case report.
     * Before signing in, the pending case id is copied into the configuration. The patch in the
     * callback reads it back, and the later handlers here skip any configuration whose caseId is
     * empty.
     */
    private static void onReferenceFetchedAsHost(final Configuration configuration) {
        final String suffix = findSuffix(configuration);
        final PendingCaseReport pendingCaseReport = Agent.getPendingCaseReport(Universal.context());
        if (pendingCaseReport == null || suffix == null || !suffix.equals(pendingCaseReport.suffix)) { return; }
        configuration.edit().caseId(pendingCaseReport.caseReportId);
        AgentClient.signIn(false, new UniversalAgent.SignInCallback.Simple() {
            @Override public void onSignInSuccess(LanmeZoSession session) {
                String header = Headers.Authorization.TOKEN.with(session.token);
                get(session.env).patch(header, configuration.caseId(), NewCaseReport.referenceFetchedAsHost()).enqueue(new EmptyCallback());
            }
        });
    }

    /**
     * Creates the guest's case with a REFERENCE header instead of a session token. Without a
     * callback the response is discarded through EmptyCallback.
     */
    private static void onReferenceFetchedAsGuest(final Configuration configuration, NewCaseReport data, final CaseReportCallback callback) {
        String header = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        get(Environment.with(configuration)).postExternal(header, data).enqueue(callback != null ? new Callback<NewCaseReport>() {
            @Override
            public void onResponse(retrofit2.Call<NewCaseReport> call, Response<NewCaseReport> response) {
                if (response.isSuccessful()) {
                    NewCaseReport body = response.body();
                    if (body != null) {
                        Boolean showConsent = body.data.showConsent;
                        // ignoreConsent is true only when the server explicitly sends showConsent
                        // false; a missing (null) or true value keeps consent handling on.
                        boolean ignoreConsent = showConsent != null && !showConsent;
                        configuration.edit().ignoreConsent(ignoreConsent);
                        // The configuration is edited before the callback runs, so the callback
                        // sees the updated ignoreConsent value.
                        callback.onCaseReportSuccess(body.data.id);
                    } else {
                        callback.onCaseReportError();
                    }
                }
                else {
                    callback.onCaseReportError();
                }
            }

            @Override
            public void onFailure(retrofit2.Call<NewCaseReport> call, Throwable t) {
                callback.onCaseReportError();
            }
        } : new EmptyCallback());
    }

    /**
     * Attendees only patch an existing case: with no caseId in the configuration the fetch is not
     * reported.
     */
    private static void onReferenceFetchedAsAttendee(Configuration configuration) {
        String caseId = configuration.caseId();
        if (TextUtils.isEmpty(caseId)) { return; }
        String header = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        get(Environment.with(configuration)).patchExternal(header, caseId, NewCaseReport.referenceFetchedAsAttendee(configuration)).enqueue(new EmptyCallback());
    }

    private static boolean isHost(Configuration configuration) {
        return configuration.role() == Input.Role.HOST;
    }

    /**
     * Any role other than ATTENDEE or HOST, including null, counts as guest. The dispatchers
     * therefore test host first and attendee last.
     */
    private static boolean isGuest(Configuration configuration) {
        Input.Role role = configuration.role();
        return role == Input.Role.GUEST || (role != Input.Role.ATTENDEE && role != Input.Role.HOST);
    }

    private static boolean isAttendee(Configuration configuration) {
        return configuration.role() == Input.Role.ATTENDEE;
    }

    private static boolean isAcd(Configuration configuration) {
        return configuration.mode() == Input.Mode.ACD_EXTERNAL;
    }

    private static boolean isCode(Configuration configuration) {
        // A six-digit mode or any non-empty pin marks the reference as a code, whatever the mode.
        return configuration.mode() == Input.Mode.SIX_DIGITS || !TextUtils.isEmpty(configuration.pin());
    }

    private static boolean isSuffix(Configuration configuration) {
        return !TextUtils.isEmpty(configuration.suffix());
    }

    /**
     * Routes the connection report by role; nothing is sent before a case id is set on the
     * configuration.
     */
    public static void onConnected(final Configuration configuration, final User user) {
        final String caseId = configuration.caseId();
        if (TextUtils.isEmpty(caseId)) { return; }
        if (isHost(configuration)) {
            onConnectedAsHost(configuration, user, caseId);
        }
        else if (isGuest(configuration)) {
            onConnectedAsGuest(configuration, user, caseId);
        }
        else if (isAttendee(configuration)) {
            onConnectedAsAttendee(configuration, user, caseId);
        }
    }

    private static void onConnectedAsHost(final Configuration configuration, final User user, final String caseId) {
        AgentClient.signIn(false, new UniversalAgent.SignInCallback.Simple() {
            @Override public void onSignInSuccess(LanmeZoSession session) {
                String header = Headers.Authorization.TOKEN.with(session.token);
                get(session.env).patch(header, caseId, NewCaseReport.connectedAsHost(configuration, user)).enqueue(new EmptyCallback());
            }
        });
    }

    /**
     * Guest and attendee connection reports differ only in the payload builder; both use the
     * configuration's reference and environment.
     */
    private static void onConnectedAsGuest(Configuration configuration, User user, String caseId) {
        String header = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        get(Environment.with(configuration)).patchExternal(header, caseId, NewCaseReport.connectedAsGuest(configuration, user)).enqueue(new EmptyCallback());
    }

    private static void onConnectedAsAttendee(Configuration configuration, User user, String caseId) {
        String header = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        get(Environment.with(configuration)).patchExternal(header, caseId, NewCaseReport.connectedAsAttendee(configuration, user)).enqueue(new EmptyCallback());
    }

    /**
     * Only ACTIVE and ENDED produce reports; every other status is ignored.
     */
    public static void onCallStatusEvent(StatusEvent event, Configuration configuration) {
        final String caseId = configuration.caseId();
        if (TextUtils.isEmpty(caseId)) { return; }
        switch (event.status()) {
            case ACTIVE:
                onCallStatusActive(configuration, event.call(), caseId);
                break;
            case ENDED:
                onCallStatusEnded(configuration, event.call(), caseId);
                break;
            default:
                break;
        }
    }

    private static void onCallStatusActive(Configuration configuration, final Call call, final String caseId) {
        if (isHost(configuration)) {
            onCallStatusActiveAsHost(call, caseId);
        }
        else if (isGuest(configuration)) {
            onCallStatusActiveAsGuest(configuration, call, caseId);
        }
        else if (isAttendee(configuration)) {
            onCallStatusActiveAsAttendee(configuration, call, caseId);
        }
    }

    /**
     * The host's active report uses the same callActive payload as the guest's; only attendees get
     * a configuration-aware variant.
     */
    private static void onCallStatusActiveAsHost(final Call call, final String caseId) {
        AgentClient.signIn(false, new UniversalAgent.SignInCallback.Simple() {
            @Override public void onSignInSuccess(LanmeZoSession session) {
                String header = Headers.Authorization.TOKEN.with(session.token);
                get(session.env).patch(header, caseId, NewCaseReport.callActive(call)).enqueue(new EmptyCallback());
            }
        });
    }

    private static void onCallStatusActiveAsGuest(Configuration configuration, Call call, String caseId) {
        String header = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        get(Environment.with(configuration)).patchExternal(header, caseId, NewCaseReport.callActive(call)).enqueue(new EmptyCallback());
    }

    private static void onCallStatusActiveAsAttendee(Configuration configuration, Call call, String caseId) {
        String header = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        get(Environment.with(configuration)).patchExternal(header, caseId, NewCaseReport.callActiveAsAttendee(configuration, call)).enqueue(new EmptyCallback());
    }

    private static void onCallStatusEnded(Configuration configuration, final Call call, final String caseId) {
        if (isHost(configuration)) {
            onCallStatusEndedAsHost(call, caseId);
        }
        else if (isGuest(configuration)) {
            onCallStatusEndedAsGuest(configuration, call, caseId);
        }
        else if (isAttendee(configuration)) {
            onCallStatusEndedAsAttendee(configuration, call, caseId);
        }
    }

    /**
     * The end reason is read from the call inside the sign-in callback, after sign-in completes
     * rather than when the event arrived.
     */
    private static void onCallStatusEndedAsHost(final Call call, final String caseId) {
        AgentClient.signIn(false, new UniversalAgent.SignInCallback.Simple() {
            @Override public void onSignInSuccess(LanmeZoSession session) {
                String header = Headers.Authorization.TOKEN.with(session.token);
                get(session.env).patch(header, caseId, NewCaseReport.callEndedAsHost(call.endReason())).enqueue(new EmptyCallback());
            }
        });
    }

    private static void onCallStatusEndedAsGuest(Configuration configuration, Call call, String caseId) {
        String header = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        get(Environment.with(configuration)).patchExternal(header, caseId, NewCaseReport.callEndedAsGuest(call.endReason())).enqueue(new EmptyCallback());
    }

    private static void onCallStatusEndedAsAttendee(Configuration configuration, Call call, String caseId) {
        String header = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        get(Environment.with(configuration)).patchExternal(header, caseId, NewCaseReport.callEndedAsAttendee(configuration, call.endReason())).enqueue(new EmptyCallback());
    }

    /**
     * Maps a button press to an action name and a status, where remote selects the variant acting
     * on the other party. Status is read from current state, e.g. local MICRO with the recorder
     * muted gives "micro"/"on". Some presses leave action null and send nothing: SAVE_MEDIA,
     * GEOLOCATION, SHARE_PHOTO and SHARE_PICTURE when not remote.
     */
    public static void onUserAction(Configuration configuration, CallButtonImageView.Type type, boolean remote, Call call, RemoteState remoteState) {
        final String caseId = configuration.caseId();
        if (TextUtils.isEmpty(caseId)) { return; }
        // The video module and producer are read before the switch for every button type,
        // including types that never use them.
        VideoModule video = call.video();
        VideoProducer producer = video.producer();
        String action = null;
        String status = null;
        switch (type) {
            case MICRO:
                action = remote ? "remote-sound" : "micro";
                // Nested ternaries: remote uses remoteState.isMuted(), local uses the recorder
                // mute; muted in either case gives "on".
                status = remote ? remoteState.isMuted()                    ? "on" : "off" : call.audio().isRecorderMuted()  ? "on" : "off";
                break;
            case VIDEO:
                action = remote ? "remote-video" : "pause";
                // Opposite polarity to MICRO: an enabled remote camera or a sending local video
                // gives "off", otherwise "on".
                status = remote ? remoteState.isCameraEnabled()            ? "off": "on"  : video.isSending()               ? "off": "on";
                break;
            case VIDEO_SOURCE:
                action = "toggle-camera";
                if (remote) {
                    // Status names the camera that is not FRONT-facing now: FRONT gives "rear",
                    // any other source gives "front".
                    status = remoteState.cameraSource() == VideoModule.CameraSource.FRONT ? "rear"  : "front";
                }
                else {
                    // Only a camera-view producer exposes a source, so with any other producer
                    // status stays null and is sent as such.
                    if (producer instanceof MyVideoProducerCameraView) {
                        status = ((MyVideoProducerCameraView) producer).getSource() == VideoModule.CameraSource.FRONT ? "rear"  : "front";
                    }
                }
                break;
            case VIDEO_PAUSE_RESUME:
                action = remote ? "remote-pause" : "pause";
                // Locally "off" requires all three: video sending, a MyVideoProducer, and that
                // producer paused; any failing check gives "on".
                status = remote ? remoteState.isCameraPaused()           ? "off": "on"  : video.isSending() && producer instanceof MyVideoProducer && ((MyVideoProducer)producer).isPaused() ? "off": "on";
                break;
            case FLASH:
                // The action name is the same for local and remote presses; only the status source
                // differs.
                action = "remote-light";
                status = remote ? remoteState.isFlashEnabled()             ? "off": "on"  : video.isSending() && producer instanceof MyVideoProducerCameraView && ((MyVideoProducerCameraView)producer).isFlashEnabled() ? "off": "on";
                break;
            case AUDIO_SOURCE:
                action = "toggle-speaker";
                break;
            case ERASE:
                action = remote ? "remote-erase" : "erase";
                break;
            case RECORDING_PAUSE_RESUME:
                action = "local-record";
                RecordingModule recording = call.conference().recording();
                // "play" while recording is paused or not yet started, "pause" while it is
                // running.
                status = recording.isPaused() || !recording.isStarted() ? "play"  : "pause";
                break;
            case SAVE_MEDIA:
                if (remote) {
                    action = "remote-save";
                }
                break;
            case HANGUP:
                action = "hangup";
                break;
            case GEOLOCATION:
                if (remote) {
                    action = "mobile-geoloc";
                }
                break;
            case SCREENCAST:
                action = remote ? "remote-screencast" : "screencast";
                // Remote is "off" only while screenshare is received and the remote side reports
                // sharing. Local is "off" while the screenshare producer is a ScreenCastOverlay.
                status = remote ? call.screenshare().isReceiving() && remoteState.isSharingScreen() ? "off"      : "on"        : call.screenshare().producer() instanceof ScreenCastOverlay ? "off"      : "on";
                break;
            case SHARE_STOP:
                action = "local-share";
                status = "off";
                break;
            case SHARE_MEDIA:
                action = "remote-picker";
                // "selecting" when nothing is being shared. Remote checks incoming screenshare or
                // the remote player. Local checks outgoing screenshare or a player-view video
                // producer.
                status = remote ? call.screenshare().isReceiving()     ||    remoteState.isPlayerEnabled() ? "off"      : "selecting" : call.screenshare().isSending() || producer instanceof MyVideoProducerPlayerView ? "off"      : "selecting";
                break;
            case SHARE_PHOTO:
                if (remote) {
                    action = "remote-photo";
                    status = "on";
                }
                break;
            case SHARE_PICTURE:
                if (remote) {
                    action = "remote-gallery-picture";
                    status = "on";
                }
                break;
            case SNAPSHOT:
                action = remote ? "remote-snapshot" : "snapshot";
                status = "on";
                break;
        }
        // isEmpty also covers null, which is what every unmatched case leaves in action.
        if (!TextUtils.isEmpty(action)) {
            onUserAction(configuration, action, status, caseId);
        }
    }

    /**
     * Routes a resolved action by role. status may be null for types such as HANGUP, ERASE and
     * AUDIO_SOURCE.
     */
    private static void onUserAction(Configuration configuration, String action, String status, String caseId) {
        if (isHost(configuration)) {
            onUserActionAsHost(action, status, caseId);
        }
        else if (isGuest(configuration)) {
            onUserActionAsGuest(configuration, action, status, caseId);
        }
        else if (isAttendee(configuration)) {
            onUserActionAsAttendee(configuration, action, status, caseId);
        }
    }

    private static void onUserActionAsHost(final String action, final String status, final String caseId) {
        AgentClient.signIn(false, new UniversalAgent.SignInCallback.Simple() {
            @Override public void onSignInSuccess(LanmeZoSession session) {
                String header = Headers.Authorization.TOKEN.with(session.token);
                get(session.env).patch(header, caseId, NewCaseReport.actionHost(action, status)).enqueue(new EmptyCallback());
            }
        });
    }

    private static void onUserActionAsGuest(Configuration configuration, String action, String status, String caseId) {
        String header = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        get(Environment.with(configuration)).patchExternal(header, caseId, NewCaseReport.actionGuest(action, status)).enqueue(new EmptyCallback());
    }

    private static void onUserActionAsAttendee(Configuration configuration, String action, String status, String caseId) {
        String header = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        // A missing invitation number is sent as 0 so the attendee payload always gets an int.
        Integer invitation = configuration.invitation();
        get(Environment.with(configuration)).patchExternal(header, caseId, NewCaseReport.actionAttendee(action, status, invitation != null ? invitation : 0)).enqueue(new EmptyCallback());
    }

    /**
     * Chat text is included only when reportChatContent is Boolean.TRUE; null or false sends the
     * report with null content.
     */
    public static void onMessageSent(Configuration configuration, Message.Outgoing message) {
        String caseId = configuration.caseId();
        if (TextUtils.isEmpty(caseId)) {return;}
        Boolean reportChatContent = configuration.reportChatContent();
        final NewCaseReport data = NewCaseReport.messageSent(reportChatContent != null && reportChatContent ? message.content() : null);
        // Everything that is not host, guests and attendees alike, shares one external patch with
        // the same payload.
        if (isHost(configuration)) {
            onMessageSentAsHost(data, caseId);
        }
        else {
            onMessageSentAsGuestOrAttendee(configuration, data, caseId);
        }
    }

    private static void onMessageSentAsHost(final NewCaseReport report, final String caseId) {
        AgentClient.signIn(false, new UniversalAgent.SignInCallback.Simple() {
            @Override public void onSignInSuccess(LanmeZoSession session) {
                String header = Headers.Authorization.TOKEN.with(session.token);
                get(session.env).patch(header, caseId, report).enqueue(new EmptyCallback());
            }
        });
    }

    private static void onMessageSentAsGuestOrAttendee(Configuration configuration, NewCaseReport report, String caseId) {
        String header = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        get(Environment.with(configuration)).patchExternal(header, caseId, report).enqueue(new EmptyCallback());
    }

    /**
     * Pending consents are not reported. A host falls into the final else and sends nothing. Guest
     * and attendee reports carry the consent id.
     */
    public static void onConsentAction(Configuration configuration, Consent consent) {
        String caseId = configuration.caseId();
        if (TextUtils.isEmpty(caseId) || consent.isPending()) { return; }
        // The state's report() returns a builder that asGuest or asAttendee mutates in place
        // before consent() produces the payload.
        NewCaseReport builder = consent.isAccepted() ? NewCaseReport.Data.State.CONSENT_ACCEPTED.report() : NewCaseReport.Data.State.CONSENT_DENIED.report();
        if (isGuest(configuration)) {
            builder.asGuest();
        }
        else if (isAttendee(configuration)) {
            // Unlike onUserActionAsAttendee, the invitation is passed through as is, with no 0
            // default for null.
            builder.asAttendee(configuration.invitation());
        }
        else { return; }
        final NewCaseReport data = builder.consent(consent.id());
        String header = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        get(Environment.with(configuration)).patchExternal(header, caseId, data).enqueue(new EmptyCallback());
    }

    /**
     * The location builder is created here, but the role and location are applied later by the
     * role-specific method.
     */
    public static void reportUserLocation(Configuration configuration, Location location) {
        String caseId = configuration.caseId();
        if (TextUtils.isEmpty(caseId)) { return; }
        NewCaseReport builder = NewCaseReport.Data.State.USER_LOCATION.report();
        if (isHost(configuration)) {
            onUserLocationAsHost(location, builder, caseId);
        }
        else {
            onUserLocationAsGuestOrAttendee(configuration, location, builder, caseId);
        }
    }

    /**
     * The builder is completed inside the sign-in callback, so it is set to host and given the
     * location only after sign-in succeeds.
     */
    private static void onUserLocationAsHost(final Location location, final NewCaseReport builder, final String caseId) {
        AgentClient.signIn(false, new UniversalAgent.SignInCallback.Simple() {
            @Override public void onSignInSuccess(LanmeZoSession session) {
                String header = Headers.Authorization.TOKEN.with(session.token);
                get(session.env).patch(header, caseId, builder.asHost().location(location)).enqueue(new EmptyCallback());
            }
        });
    }

    /**
     * Guests and attendees tag the builder with their role, and attendees also with their
     * invitation, before the location is added.
     */
    private static void onUserLocationAsGuestOrAttendee(Configuration configuration, Location location, NewCaseReport builder, String caseId) {
        String header = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        if (isGuest(configuration)) {
            builder.asGuest();
        }
        else if (isAttendee(configuration)) {
            builder.asAttendee(configuration.invitation());
        }
        else { return; }
        get(Environment.with(configuration)).patchExternal(header, caseId, builder.location(location)).enqueue(new EmptyCallback());
    }
}
