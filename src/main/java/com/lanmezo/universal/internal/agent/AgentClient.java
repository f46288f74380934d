/*
 * Drives the agent side of the SDK against a remote agent API: registering a device, signing in,
 * fetching usecases, inviting and revoking guests, notifying another agent, and creating or
 * updating recordings. Each public static entry point builds a one-shot private worker and calls
 * its execute(). CreateRecording, NotifyAgent, UpdateRecording, RevokeGuestInvite, InviteGuest and
 * FetchUsecases first obtain a session through signIn, then send their own Retrofit request with a
 * token Authorization header. The shared state is the stored credentials and session, the Agent
 * state, the activity logs and the Rtcc event bus; invalidate() wipes the stored parts and
 * announces unregistration. Results reach callers through callback interfaces, and some also
 * through events posted on the Rtcc bus.
 */
package com.lanmezo.universal.internal.agent;

import android.content.Context;
import android.text.TextUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.UniversalAgent;
import com.lanmezo.universal.agent.event.UniversalAgentFcmTokenUpdateEvent;
import com.lanmezo.universal.agent.event.UniversalAgentFetchUsecasesEvent;
import com.lanmezo.universal.agent.event.UniversalAgentRegistrationEvent;
import com.lanmezo.universal.agent.event.UniversalAgentUnregistrationEvent;
import com.lanmezo.universal.agent.model.AcdRequest;
import com.lanmezo.universal.agent.model.AcdUsecase;
import com.lanmezo.universal.agent.model.AgentUsecase;
import com.lanmezo.universal.agent.model.GuestInvite;
import com.lanmezo.universal.agent.model.GuestUsecase;
import com.lanmezo.universal.internal.agent.model.MobileInvite;
import com.lanmezo.universal.internal.agent.model.Register;
import com.lanmezo.universal.internal.agent.model.TokenUpdate;
import com.lanmezo.universal.internal.agent.model.Usecase;
import com.lanmezo.universal.internal.agent.model.UsecaseAcd;
import com.lanmezo.universal.internal.agent.model.UsecaseAgent;
import com.lanmezo.universal.internal.agent.model.UsecaseGuest;
import com.lanmezo.universal.internal.agent.model.UserNotification;
import com.lanmezo.universal.internal.api.ApiGenerator;
import com.lanmezo.universal.internal.api.EmptyCallback;
import com.lanmezo.universal.internal.api.Headers;
import com.lanmezo.universal.internal.api.LanmeZoClient;
import com.lanmezo.universal.internal.api.model.Session;
import com.lanmezo.universal.internal.api.model.LanmeZoCredentials;
import com.lanmezo.universal.internal.api.model.LanmeZoSession;
import com.lanmezo.universal.internal.api.reference.Reference;
import com.lanmezo.universal.internal.fcm.Fcm;
import com.lanmezo.universal.internal.fcm.FcmMessage;
import com.lanmezo.universal.internal.report.CaseReportClient;
import com.lanmezo.universal.internal.report.PendingCaseReport;
import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.logs.ActivityLog;
import com.lanmezo.universal.logs.EmailInviteLog;
import com.lanmezo.universal.logs.SmsInviteLog;
import com.lanmezo.universal.logs.UrlInviteLog;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Recording;
import com.lanmezo.universal.util.Environment;
import com.lanmezo.universal.util.Trace;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static facade with no instance state; the only shared field is the apis map.
 */
public class AgentClient {
    /**
     * Static and shared by every worker in the process; it is handed to ApiGenerator.get together
     * with the environment, so the lookup for each environment goes through this one map.
     */
    private static final Map<Environment, AgentApi> apis = new HashMap<>(1);

    /**
     * Every request resolves its endpoints here from the environment stored on the credentials or
     * session, so an agent registered on one environment keeps talking to that environment.
     */
    private static AgentApi get(Environment environment) {
        return ApiGenerator.get(AgentApi.class, apis, environment);
    }

    /**
     * Registration needs no prior session: token and pin are sent together with an Fcm token, and
     * only after that is a forced sign-in run with the new credentials.
     */
    public static void register(Environment environment, String token, String pin, final UniversalAgent.RegisterCallback callback) {
        new AgentRegister(environment, token, pin, callback).execute();
    }

    /**
     * Non-forced, so a cached unexpired session is reused without a network call.
     */
    public static void signIn(final UniversalAgent.SignInCallback callback) {
        signIn(false, callback);
    }

    /**
     * With force true a new sign-in request is sent even while the stored session is still valid;
     * CreateRecording and UpdateRecording pass true, the other workers pass false.
     */
    public static void signIn(final boolean force, final UniversalAgent.SignInCallback callback) {
        new SignIn(force, callback).execute();
    }

    public static void fetchUsecases(final UniversalAgent.FetchUsecasesCallback callback) {
        new FetchUsecases(callback).execute();
    }

    public static void executeAcd(final AcdRequest acdRequest) {
        // The environment comes from stored credentials, or PROD when none are registered. The ACD
        // usecase hash is used as the lanmezo value and the request reference as the display
        // name.
        final Configuration configuration = new Configuration.Builder()
                .envLiveSight(getEnvironment().value())
                .lanmezo(acdRequest.usecase().hash())
                .displayName(acdRequest.reference())
                .build();
        // Only builds and hands over the configuration; no sign-in or request from this class
        // happens here.
        Universal.start(configuration);
    }

    public static void inviteGuest(final GuestInvite guestInvite, final UniversalAgent.InviteGuestCallback callback) {
        new InviteGuest(guestInvite, callback).execute();
    }

    /**
     * Proceeds only when a pending case report exists and its suffix equals the given one, that
     * is, the suffix stored by InviteGuest.onSuffixCreatedSuccess; a null suffix never matches.
     */
    public static void revokeInvite(final String suffix, final UniversalAgent.RevokeInviteCallback callback) {
        final PendingCaseReport pendingCaseReport = Agent.getPendingCaseReport(Universal.context());
        if ((pendingCaseReport != null) && (suffix != null) && suffix.equals(pendingCaseReport.suffix)) {
            // The pending report is cleared before the revoke request is sent, so it is gone
            // whatever the outcome; its caseReportId is carried on in the worker for the case
            // report update.
            Agent.clearPendingCaseReport(Universal.context());
            new RevokeGuestInvite(suffix, pendingCaseReport.caseReportId, callback).execute();
        }
    }

    public static void notifyAgent(final Configuration configuration, final AgentUsecase usecase) {
        new NotifyAgent(configuration, usecase).execute();
    }

    public static void createRecording(final Configuration configuration, final CreateRecordingCallback callback) {
        new CreateRecording(configuration, callback).execute();
    }

    public static void updateRecording(final Recording recording,
            final com.lanmezo.universal.internal.agent.model.Recording.Status status) {
        // Only a recording that was started and already has a server id can be updated; any other
        // recording is ignored without a request.
        if ((recording != null) && recording.started && (recording.id != null)) {
            new UpdateRecording(recording.id, status).execute();
        }
    }

    /**
     * Purely local: invalidate() clears stored state and posts the unregistration event, then the
     * callback reports success; nothing is sent to the server.
     */
    public static void unregister(final UniversalAgent.UnregisterCallback callback) {
        Trace.d("AgentClient.unregister()");
        AgentClient.invalidate();
        callback.onUnregisterSuccess();
    }

    /**
     * Example: with no stored credentials, such as before register or after invalidate(), this
     * yields Environment.PROD, which executeAcd then uses.
     */
    public static Environment getEnvironment() {
        final LanmeZoCredentials credentials = LanmeZoCredentials.get(Universal.context());
        return (credentials != null) ? credentials.env : Environment.PROD;
    }

    /**
     * Credentials, then session, then the Agent state are deleted, the activity logs are cleared,
     * and an UniversalAgentUnregistrationEvent is posted last. Runs on explicit unregister, before
     * AgentRegister stores new credentials, when a sign-in is rejected or unparsable, and when an
     * Fcm token update is refused.
     */
    public static void invalidate() {
        final Context context = Universal.context();
        LanmeZoCredentials.delete(context);
        LanmeZoSession.delete(context);
        Agent.invalidate(context);
        Universal.logs().clear();
        Rtcc.instance().bus().post(new UniversalAgentUnregistrationEvent());
    }

    /**
     * Asks the server to create a recording for the current call and reports the new recording id;
     * it always forces a fresh sign-in first.
     */
    private static class CreateRecording implements Callback<com.lanmezo.universal.internal.agent.model.Recording.Response>,
            UniversalAgent.SignInCallback {
        private static final String TAG = "CreateRecording: ";
        private final Configuration configuration;
        private final CreateRecordingCallback callback;

        CreateRecording(final Configuration configuration, final CreateRecordingCallback callback) {
            this.configuration = configuration;
            this.callback = callback;
        }

        void execute() {
            Trace.d(TAG + "execute()");
            AgentClient.signIn(true, this);
        }

        @Override
        public void onSignInSuccess(LanmeZoSession session) {
            Trace.d(TAG + "onSignInSuccess()");
            final String authorization = Headers.Authorization.TOKEN.with(session.token);
            final Rtcc rtcc = Rtcc.instance();
            final User user = rtcc.user();
            // With no current Rtcc user the display name is sent as null.
            final String displayName = (user != null) ? user.displayName() : null;
            final String platform = rtcc.stats().realTimePlatformName();
            final Reference.Usecase usecase = this.configuration.usecase();
            // A missing usecase is sent as id 0, while a missing product is sent as null, which is
            // why productId is a boxed Integer.
            final int usecaseId = usecase != null ? usecase.id : 0;
            final Reference.Product product = this.configuration.product();
            final Integer productId = product != null ? Integer.valueOf(product.id) : null;

            final String caseId = this.configuration.caseId();

            final com.lanmezo.universal.internal.agent.model.Recording.Request.Create body =
                    new com.lanmezo.universal.internal.agent.model.Recording.Request.Create(
                usecaseId,
                productId,
                caseId,
                displayName,
                platform
            );
            get(session.env).createRecording(authorization, body).enqueue(this);
        }

        /**
         * Sign-in errors and sign-in transport failures both end as onCreateRecordingFailure, so
         * the caller cannot tell them apart.
         */
        @Override
        public void onSignInError() {
            Trace.e(TAG + "onSignInError()");
            callback.onCreateRecordingFailure();
        }

        @Override
        public void onSignInFailure() {
            Trace.e(TAG + "onSignInFailure()");
            callback.onCreateRecordingFailure();
        }

        @Override
        public void onResponse(Call<com.lanmezo.universal.internal.agent.model.Recording.Response> call,
                Response<com.lanmezo.universal.internal.agent.model.Recording.Response> response) {
            // A successful response with an empty body still counts as success and passes a null
            // id on to the caller.
            if (response.isSuccessful()) {
                Trace.d(TAG + "onResponse()");
                final com.lanmezo.universal.internal.agent.model.Recording.Response body = response.body();
                final String id = (body != null) ? body.id() : null;
                callback.onCreateRecordingSuccess(id);
            } else {
                Trace.w(TAG + "onResponse() " + response.code() + " " + response.message());
                callback.onCreateRecordingFailure();
            }
        }

        @Override
        public void onFailure(Call<com.lanmezo.universal.internal.agent.model.Recording.Response> call, Throwable t) {
            Trace.e(TAG + "onFailure()\n" + Util.printStackTrace(t));
            callback.onCreateRecordingFailure();
        }
    }

    /**
     * Implemented by callers of createRecording; each path through CreateRecording ends in one of
     * these two methods.
     */
    public interface CreateRecordingCallback {
        void onCreateRecordingSuccess(String recordingId);

        void onCreateRecordingFailure();
    }

    /**
     * Sends a user notification of type FcmMessage.AGENT_CALL_REQUEST.key() for the given agent
     * usecase, addressed to the configuration's calleeId; there is no caller callback, so every
     * outcome is only traced.
     */
    private static class NotifyAgent implements Callback<UserNotification.Response>, UniversalAgent.SignInCallback {
        private static final String TAG = "NotifyAgent: ";
        private final Configuration configuration;
        private final AgentUsecase usecase;
        private final Context context;
        private String calleeId;

        public NotifyAgent(final Configuration configuration, final AgentUsecase usecase) {
            this.configuration = configuration;
            this.usecase = usecase;
            // Context and calleeId are read at construction, before the asynchronous sign-in, so
            // the request uses the calleeId the configuration had at that moment.
            this.context = Universal.context();
            this.calleeId = configuration.calleeId();
        }

        void execute() {
            Trace.d(TAG + "execute()");
            AgentClient.signIn(false, this);
        }

        @Override
        public void onSignInSuccess(LanmeZoSession session) {
            Trace.d(TAG + "onSignInSuccess()");
            final UserNotification.Request.Parameters.NotifyAgent parameters = new UserNotification.Request.Parameters.NotifyAgent(session.login);
            // One message of media type "notification" is addressed to calleeId; the parameters
            // carry this agent's session login.
            final UserNotification.Request.Message[] messages = new UserNotification.Request.Message[]{
                    UserNotification.Request.Message.create(context, "notification", this.calleeId)
            };
            final UserNotification.Request.Data data = new UserNotification.Request.Data(FcmMessage.AGENT_CALL_REQUEST.key(), usecase.id(), parameters, messages);
            final UserNotification.Request request = new UserNotification.Request(data);
            final String authorization = Headers.Authorization.TOKEN.with(session.token);
            get(session.env).sendInvite(authorization, request).enqueue(this);
        }

        @Override
        public void onSignInError() {
            Trace.e(TAG + "onSignInError()");
        }

        @Override
        public void onSignInFailure() {
            Trace.e(TAG + "onSignInFailure()");
        }

        @Override
        public void onResponse(Call<UserNotification.Response> call, Response<UserNotification.Response> response) {
            if (response.isSuccessful()) {
                Trace.d(TAG + "onResponse()");
            } else {
                Trace.e(TAG + "onResponse() " + response.code() + " " + response.message());
            }
        }

        @Override
        public void onFailure(Call<UserNotification.Response> call, Throwable t) {
            Trace.e(TAG + "onFailure()\n" + Util.printStackTrace(t));
        }
    }

    /**
     * Sends a status change for an existing recording identified by recordingId; it forces a fresh
     * sign-in and, like NotifyAgent, only traces the outcome.
     */
    private static class UpdateRecording implements Callback<com.lanmezo.universal.internal.agent.model.Recording.Response>,
            UniversalAgent.SignInCallback {
        private static final String TAG = "UpdateRecording: ";
        private final String recordingId;
        private final com.lanmezo.universal.internal.agent.model.Recording.Status status;

        UpdateRecording(final String recordingId, final com.lanmezo.universal.internal.agent.model.Recording.Status status) {
            this.recordingId = recordingId;
            this.status = status;
        }

        void execute() {
            Trace.d(TAG + "execute()");
            AgentClient.signIn(true, this);
        }

        @Override
        public void onSignInSuccess(LanmeZoSession session) {
            Trace.d(TAG + "onSignInSuccess()");
            final String authorization = Headers.Authorization.TOKEN.with(session.token);
            final com.lanmezo.universal.internal.agent.model.Recording.Request.Update data =
                    new com.lanmezo.universal.internal.agent.model.Recording.Request.Update(status);
            get(session.env).updateRecording(authorization, data, recordingId).enqueue(this);
        }

        @Override
        public void onSignInError() {
            Trace.e(TAG + "onSignInError()");
        }

        @Override
        public void onSignInFailure() {
            Trace.e(TAG + "onSignInFailure()");
        }

        @Override
        public void onResponse(Call<com.lanmezo.universal.internal.agent.model.Recording.Response> call,
                Response<com.lanmezo.universal.internal.agent.model.Recording.Response> response) {
            if (response.isSuccessful()) {
                Trace.d(TAG + "onResponse()");
            } else {
                Trace.w(TAG + "onResponse() " + response.code() + " " + response.message());
            }
        }

        @Override
        public void onFailure(Call<com.lanmezo.universal.internal.agent.model.Recording.Response> call, Throwable t) {
            Trace.e(TAG + "onFailure()\n" + Util.printStackTrace(t));
        }
    }

    /**
     * Revokes one guest invite by its suffix and, on success, passes the session, suffix and
     * caseReportId to CaseReportClient.suffixRevoked before telling the caller.
     */
    private static class RevokeGuestInvite implements Callback<Void>, UniversalAgent.SignInCallback {
        private static final String TAG = "RevokeGuestInvite: ";
        private final String suffix;
        private final String caseReportId;
        private final UniversalAgent.RevokeInviteCallback callback;
        /**
         * Set in onSignInSuccess and read in onResponse, which can only run after it, so the case
         * report update uses the same session as the revoke.
         */
        private LanmeZoSession session;

        public RevokeGuestInvite(final String suffix, final String caseReportId, final UniversalAgent.RevokeInviteCallback revokeInviteCallback) {
            this.suffix = suffix;
            this.caseReportId = caseReportId;
            this.callback = revokeInviteCallback;
        }

        public void execute() {
            Trace.d(TAG + "execute()");
            AgentClient.signIn(false, this);
        }

        @Override
        public void onSignInSuccess(LanmeZoSession session) {
            Trace.d(TAG + "onSignInSuccess()");
            this.session = session;
            final String authorization = Headers.Authorization.TOKEN.with(session.token);
            get(session.env).revokeInvite(authorization, suffix).enqueue(this);
        }

        @Override
        public void onSignInError() {
            Trace.e(TAG + "onSignInError()");
            callback.onRevokeInviteFailure();
        }

        @Override
        public void onSignInFailure() {
            Trace.e(TAG + "onSignInFailure()");
            callback.onRevokeInviteFailure();
        }

        @Override
        public void onResponse(Call<Void> call, Response<Void> response) {
            if (response.isSuccessful()) {
                Trace.d(TAG + "onResponse()");
                // The case report is updated before the caller hears of success; on a non-2xx
                // response neither happens and the caller gets onRevokeInviteFailure.
                CaseReportClient.suffixRevoked(session, suffix, caseReportId);
                callback.onRevokeInviteSuccess();
            } else {
                Trace.e("onResponse() " + response.code() + " " + response.message());
                callback.onRevokeInviteFailure();
            }
        }

        @Override
        public void onFailure(Call<Void> call, Throwable t) {
            Trace.e("onFailure()\n" + Util.printStackTrace(t));
            callback.onRevokeInviteFailure();
        }
    }

    /**
     * Invites a guest in up to two server steps: createInvite sends the usecase id, suffix, agent
     * login and reference, and for SMS and email invites a "direct" user notification then
     * delivers it to the invitee. URL invites stop after the first step and hand the returned url
     * to the caller. On success the invite is logged, the caller is told, and a case report suffix
     * is created whose id becomes the pending case report used by revokeInvite.
     */
    private static class InviteGuest implements UniversalAgent.SignInCallback, CaseReportClient.SuffixCreatedCallback {
        private static final String TAG = "InviteGuest: ";
        private final Context context;
        private final GuestInvite invite;
        private final UniversalAgent.InviteGuestCallback callback;
        /**
         * Fixed at construction from the invite's subtype: "sms", "email", "url", or null for any
         * other subtype or a null invite.
         */
        private final String mediaType;
        /**
         * Together with authorization, set in onSignInSuccess and reused by the second request and
         * by CaseReportClient.onSuffixCreated; both stay null when the flow fails before sign-in.
         */
        private LanmeZoSession session;
        private String authorization;

        public InviteGuest(final GuestInvite guestInvite, final UniversalAgent.InviteGuestCallback callback) {
            this.context = Universal.context();
            this.invite = guestInvite;
            this.callback = callback;
            this.mediaType = inviteToMediaType(guestInvite);
        }

        void execute() {
            Trace.d(TAG + "execute()");

            // Without an invite or usecase nothing is sent and failure is reported at once; with a
            // null invite generateLog adds no entry, because instanceof is false for null.
            if ((invite == null) || (invite.usecase() == null)) {
                callbackOnFailure();
                return;
            }

            AgentClient.signIn(false, this);
        }

        @Override
        public void onSignInSuccess(LanmeZoSession session) {
            Trace.d(TAG + "onSignInSuccess()");
            this.session = session;
            this.authorization = Headers.Authorization.TOKEN.with(session.token);

            final MobileInvite.Request request = new MobileInvite.Request(new MobileInvite.Request.Data(
                    invite.usecase().id(),
                    invite.suffix(),
                    session.login,
                    invite.reference()
            ));

            get(session.env).createInvite(authorization, request).enqueue(new Callback<MobileInvite.Response>() {
                @Override
                public void onResponse(Call<MobileInvite.Response> call, Response<MobileInvite.Response> response) {
                    if (response.isSuccessful()) {
                        Trace.d(TAG + "onResponse()");
                        onCreateInviteSuccess(response.body());
                    } else {
                        Trace.e(TAG + "onResponse() " + response.code() + " " + response.message());
                        callbackOnFailure();
                    }
                }

                @Override
                public void onFailure(Call<MobileInvite.Response> call, Throwable t) {
                    Trace.e(TAG + "onFailure()\n" + Util.printStackTrace(t));
                    callbackOnFailure();
                }
            });
        }

        private static String inviteToMediaType(final GuestInvite invite) {
            if (invite instanceof GuestInvite.SmsInvite) {
                return "sms";
            } else if (invite instanceof GuestInvite.EmailInvite) {
                return "email";
            } else if (invite instanceof GuestInvite.UrlInvite) {
                return "url";
            } else {
                return null;
            }
        }

        @Override
        public void onSignInError() {
            Trace.e(TAG + "onSignInError()");
            callbackOnFailure();
        }

        @Override
        public void onSignInFailure() {
            Trace.e(TAG + "onSignInFailure()");
            callbackOnFailure();
        }

        private void onCreateInviteSuccess(final MobileInvite.Response response) {
            // Callers passing a UrlInvite must supply an UniversalAgent.InviteGuestUrlCallback,
            // since the callback is cast to it here; the url comes from the createInvite response
            // body.
            if (invite instanceof GuestInvite.UrlInvite) {
                ((UniversalAgent.InviteGuestUrlCallback) callback).onInviteGuestUrl(response.url());
                callbackOnSuccess();
            } else {
                // The notification repeats suffix, login and reference as parameters; its data
                // type "direct" differs from the AGENT_CALL_REQUEST key used by NotifyAgent.
                final UserNotification.Request.Parameters.InviteGuest parameters = new UserNotification.Request.Parameters.InviteGuest(invite.suffix(), session.login, invite.reference());

                // mediaType is "sms" or "email" here. If create() returns null, the
                // notification is still sent, with an empty messages array.
                UserNotification.Request.Message message = UserNotification.Request.Message.create(context, mediaType, invite.invitee());

                final UserNotification.Request.Message[] messages = (message != null) ? new UserNotification.Request.Message[]{message} : new UserNotification.Request.Message[]{};
                final UserNotification.Request.Data data = new UserNotification.Request.Data("direct", invite.usecase().id(), parameters, messages);
                final UserNotification.Request request = new UserNotification.Request(data);

                get(session.env).sendInvite(authorization, request).enqueue(new Callback<UserNotification.Response>() {
                    @Override
                    public void onResponse(Call<UserNotification.Response> call, Response<UserNotification.Response> response) {
                        if (response.isSuccessful()) {
                            Trace.d(TAG + "onResponse()");
                            callbackOnSuccess();
                        } else {
                            Trace.e(TAG + "onResponse() " + response.code() + " " + response.message());
                            callbackOnFailure();
                        }
                    }

                    @Override
                    public void onFailure(Call<UserNotification.Response> call, Throwable t) {
                        Trace.e(TAG + "onFailure()\n" + Util.printStackTrace(t));
                        callbackOnFailure();
                    }
                });
            }
        }

        /**
         * The log entry is written and the caller notified before the case report suffix is
         * created, so the caller's success never waits on that last call; its result only reaches
         * onSuffixCreatedSuccess or onSuffixCreatedError.
         */
        private void callbackOnSuccess() {
            generateLog(true);
            callback.onInviteGuestSuccess();
            CaseReportClient.onSuffixCreated(session, invite, this);
        }

        private void callbackOnFailure() {
            generateLog(false);
            callback.onInviteGuestFailure();
        }

        /**
         * SMS and email logs record the invitee and display name, URL logs only the suffix, and
         * each is stamped with the current wall-clock time in milliseconds. Other subtypes and a
         * null invite produce no entry.
         */
        private void generateLog(final boolean success) {
            final ActivityLog activityLog;
            if (invite instanceof GuestInvite.SmsInvite) {
                activityLog = new SmsInviteLog.Builder(System.currentTimeMillis(), invite.invitee())
                        .name(invite.displayName())
                        .suffix(invite.suffix())
                        .success(success)
                        .build();
            } else if (invite instanceof GuestInvite.EmailInvite) {
                activityLog = new EmailInviteLog.Builder(System.currentTimeMillis(), invite.invitee())
                        .name(invite.displayName())
                        .suffix(invite.suffix())
                        .success(success)
                        .build();
            } else if (invite instanceof GuestInvite.UrlInvite) {
                activityLog = new UrlInviteLog.Builder(System.currentTimeMillis())
                        .suffix(invite.suffix())
                        .success(success)
                        .build();
            } else {
                activityLog = null;
            }

            if (activityLog != null) {
                Universal.logs().add(activityLog);
            }
        }

        @Override
        public void onSuffixCreatedSuccess(String caseReportId) {
            Agent.setPendingCaseReport(Universal.context(), new PendingCaseReport(
                    caseReportId,
                    invite.usecase().id(),
                    invite.suffix()
            ));
        }

        @Override
        public void onSuffixCreatedError() { /* NO ACTION */ }
    }

    /**
     * Fetches the agent's usecases as raw JSON and picks three out: the first mobile A2G usecase
     * for guests, the first mobile A2A usecase for agents, and the ACD product. They are stored
     * through Agent.onFetchedUsecases, converted to their public models, and reported through the
     * callback and an UniversalAgentFetchUsecasesEvent.
     */
    private static class FetchUsecases implements Callback<String>, UniversalAgent.SignInCallback {
        private static final String TAG = "FetchUsecases: ";
        private final Context context;
        private final UniversalAgent.FetchUsecasesCallback callback;

        FetchUsecases(final UniversalAgent.FetchUsecasesCallback callback) {
            this.context = Universal.context();
            this.callback = callback;
        }

        void execute() {
            Trace.d(TAG + "execute()");
            AgentClient.signIn(false, this);
        }

        @Override
        public void onSignInSuccess(LanmeZoSession session) {
            Trace.d(TAG + "onSignInSuccess()");
            final String authorization = Headers.Authorization.TOKEN.with(session.token);
            get(session.env).fetch(authorization).enqueue(this);
        }

        @Override
        public void onSignInError() {
            Trace.e(TAG + "onSignInError()");
            callbackOnFailure();
        }

        @Override
        public void onSignInFailure() {
            Trace.e(TAG + "onSignInFailure()");
            callbackOnFailure();
        }

        @Override
        public void onResponse(Call<String> call, Response<String> response) {
            if (response.isSuccessful()) {
                Trace.d(TAG + "onResponse()");

                final String json = response.body();

                // Each finder parses the body on its own and returns null on JSON errors, so any
                // of the three may be null while the others are still found.
                final UsecaseGuest guestUsecase = findGuestUsecase(json);
                final UsecaseAcd acdUsecase = findAcdUsecase(json);
                final UsecaseAgent agentUsecase = findAgentUsecase(json);

                // The raw models go to Agent first, then each is converted with the matching
                // Agent.parse method for the callback and the event.
                Agent.onFetchedUsecases(context, guestUsecase, acdUsecase, agentUsecase);
                callbackOnSuccess(Agent.parseGuestUsecase(guestUsecase), Agent.parseAcdUsecase(acdUsecase), Agent.parseAgentUsecase(agentUsecase));
            } else {
                Trace.w(TAG + "onResponse() " + response.code() + " " + response.message());

                // A 401 clears only the Agent state; credentials and session stay, unlike a
                // rejected sign-in, which runs the full AgentClient.invalidate().
                if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    Agent.invalidate(context);
                }

                callbackOnFailure();
            }
        }

        @Override
        public void onFailure(Call<String> call, Throwable t) {
            Trace.e(TAG + "onFailure()\n" + Util.printStackTrace(t));
            callbackOnFailure();
        }

        private void callbackOnSuccess(GuestUsecase guestUsecase, AcdUsecase acdUsecase, AgentUsecase agentUsecase) {
            callback.onFetchUsecasesSuccess();
            Rtcc.instance().bus().post(new UniversalAgentFetchUsecasesEvent(guestUsecase, acdUsecase, agentUsecase));
        }

        /**
         * The no-argument event marks the failure on the bus, and it is posted on every path that
         * calls onFetchUsecasesFailure.
         */
        private void callbackOnFailure() {
            callback.onFetchUsecasesFailure();
            Rtcc.instance().bus().post(new UniversalAgentFetchUsecasesEvent());
        }

        /**
         * Returns the first usecase with mobile equal to 1 whose mobile_type resolves to A2G
         * through Usecase.MobileType.find. Example: for entries {mobile 0}, {id 4, mobile 1, type
         * resolving to A2A}, {id 7, mobile 1, type resolving to A2G}, the result is
         * UsecaseGuest(7). Any JSONException, such as a missing usecases array or a missing id,
         * mobile_type, call_distribution or name in a mobile entry visited before the match, ends
         * the search with null.
         */
        private static UsecaseGuest findGuestUsecase(final String response) {
            try {
                final JSONArray usecases = new JSONObject(response).getJSONArray("usecases");
                for (int i = 0; i < usecases.length(); i++) {
                    final JSONObject usecase = usecases.getJSONObject(i);
                    final boolean mobile = usecase.getInt("mobile") == 1;
                    if (mobile) {
                        final int id = usecase.getInt("id");
                        final Usecase.MobileType mobileType = Usecase.MobileType.find(usecase.getString("mobile_type"));
                        final Usecase.CallDistribution callDistribution = Usecase.CallDistribution.find(usecase.getInt("call_distribution"));
                        final String name = usecase.getString("name");
                        if (mobileType == Usecase.MobileType.A2G) {
                            return new UsecaseGuest(id);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Same scan as findGuestUsecase but for A2A, also keeping the hash; name and hash are read
         * with optString, so a missing hash becomes an empty string instead of ending the search.
         */
        private static UsecaseAgent findAgentUsecase(final String response) {
            try {
                final JSONArray usecases = new JSONObject(response).getJSONArray("usecases");
                for (int i = 0; i < usecases.length(); i++) {
                    final JSONObject usecase = usecases.getJSONObject(i);
                    final boolean mobile = usecase.getInt("mobile") == 1;
                    if (mobile) {
                        final int id = usecase.getInt("id");
                        final Usecase.MobileType mobileType = Usecase.MobileType.find(usecase.getString("mobile_type"));
                        final Usecase.CallDistribution callDistribution = Usecase.CallDistribution.find(usecase.getInt("call_distribution"));
                        final String name = usecase.optString("name");
                        final String hash = usecase.optString("hash");
                        if (mobileType == Usecase.MobileType.A2A) {
                            return new UsecaseAgent(id, hash);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Example: products [{name "a", hash ""}, {name "b", hash "x"}] yield null, because the
         * empty hash of the first entry is rejected and the second is never looked at; a missing
         * mobileAcdProduct array or an empty one also gives null.
         */
        private static UsecaseAcd findAcdUsecase(final String response) {
            try {
                final JSONArray products = new JSONObject(response).getJSONArray("mobileAcdProduct");
                if (products.length() > 0) { // only the first product is handled
                    final JSONObject product = products.getJSONObject(0);
                    final String name = product.getString("name");
                    final String hash = product.getString("hash");
                    if (TextUtils.isEmpty(hash)) {
                        return null;
                    }
                    return new UsecaseAcd(name, hash);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Produces a valid session for another worker. Stored credentials are required; a cached
     * session is reused unless the call is forced or the session has expired, otherwise a new one
     * is requested with login and password. onSignInError means missing credentials or a rejected
     * or unparsable response, after which everything is invalidated; onSignInFailure means a
     * transport failure, with stored state left intact.
     */
    private static class SignIn implements Callback<com.lanmezo.universal.internal.api.model.SignIn.Response> {
        private static final String TAG = "SignIn: ";
        private final Context context;
        private final boolean force;
        private final UniversalAgent.SignInCallback callback;
        /**
         * Read in execute and needed by onResponse to parse the session for the same environment,
         * so execute must run before any response arrives.
         */
        private LanmeZoCredentials credentials;

        SignIn(boolean force, final UniversalAgent.SignInCallback callback) {
            this.context = Universal.context();
            this.force = force;
            this.callback = callback;
        }

        void execute() {
            Trace.d(TAG + "execute(force=" + force + ")");

            credentials = LanmeZoCredentials.get(context);
            if (credentials == null) {
                Trace.e(TAG + "No credentials found. Not registered!");
                callback.onSignInError();
                return;
            }

            final LanmeZoSession session = LanmeZoSession.get(context);
            // Example: force false with a stored unexpired session takes the else branch and calls
            // back synchronously, before execute returns; force true always sends a request.
            if (force || (session == null) || session.hasExpired()) {
                get(credentials.env).signIn(credentials.login, credentials.password, true).enqueue(this);
            } else {
                Trace.d(TAG + "Reusing cached Session");
                onSignInSuccess(session);
            }
        }

        @Override
        public void onResponse(Call<com.lanmezo.universal.internal.api.model.SignIn.Response> call,
                Response<com.lanmezo.universal.internal.api.model.SignIn.Response> response) {
            if (response.isSuccessful()) {
                Trace.d(TAG + "onResponse()");
                final LanmeZoSession session = LanmeZoSession.parse(credentials.env, response.body());
                if (session != null) {
                    // Saved before the extra session request and the caller's callback, so a later
                    // non-forced signIn reuses it; the session request's response is ignored
                    // through EmptyCallback.
                    session.save(context);
                    get(session.env).session(Headers.Authorization.TOKEN.with(session.token), new Session.Request(context)).enqueue(new EmptyCallback());
                    onSignInSuccess(session);
                } else {
                    Trace.e(TAG + "onResponse() Unable to parse data");
                    // An unparsable body deletes the credentials too, so every later signIn ends
                    // in onSignInError until register runs again.
                    AgentClient.invalidate();
                    callback.onSignInError();
                }
            } else {
                Trace.e(TAG + "onResponse() " + response.code() + " " + response.message());
                // A rejected sign-in likewise invalidates everything, including the stored
                // credentials.
                AgentClient.invalidate();
                callback.onSignInError();
            }
        }

        @Override
        public void onFailure(Call<com.lanmezo.universal.internal.api.model.SignIn.Response> call, Throwable t) {
            Trace.e(TAG + "onFailure()\n" + Util.printStackTrace(t));
            // Network failures keep credentials and session, so a later attempt can still succeed.
            callback.onSignInFailure();
        }

        /**
         * The caller is served first; the Fcm token check runs afterwards, and its result never
         * reaches the caller's callback.
         */
        private void onSignInSuccess(LanmeZoSession session) {
            callback.onSignInSuccess(session);
            detectOutOfSyncFcmToken(session);
        }

        /**
         * When Fcm reports the token as not synced and a non-empty token exists, the token is
         * pushed with updateToken under the session just obtained.
         */
        private void detectOutOfSyncFcmToken(final LanmeZoSession session) {
            if (Fcm.isSync(context)) {
                return;
            }

            final String token = Fcm.getToken(context);
            if (TextUtils.isEmpty(token)) {
                return;
            }

            Trace.w("FCM token might not be in sync with the remote server!");

            final String authorization = Headers.Authorization.TOKEN.with(session.token);
            final TokenUpdate.Request request = new TokenUpdate.Request(token);
            get(session.env).updateToken(authorization, request).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // The result is applied only if the stored token is still the one that was
                    // sent; if a newer token replaced it meanwhile, the response is ignored and no
                    // event is posted. A refused update removes the whole registration through
                    // invalidate().
                    if (token.equals(Fcm.getToken(context))) {
                        final boolean success = response.isSuccessful();
                        if (success) {
                            Fcm.sync(Universal.context());
                        } else {
                            AgentClient.invalidate();
                        }
                        Rtcc.instance().bus().post(new UniversalAgentFcmTokenUpdateEvent(token, success));
                    }
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    // Transport failures post a failed update event without the token check and
                    // without invalidating; the token stays unsynced, so the next sign-in tries
                    // again.
                    Rtcc.instance().bus().post(new UniversalAgentFcmTokenUpdateEvent(token, false));
                }
            });
        }
    }

    /**
     * Registers this device with the given token and pin plus an Fcm token, stores the returned
     * credentials, and confirms them with a forced sign-in before reporting success with those
     * credentials.
     */
    private static class AgentRegister implements Callback<Register.Response>, UniversalAgent.SignInCallback, LanmeZoClient.FetchFcmTokenCallback {
        private static final String TAG = "AgentRegister: ";
        private final Context context;
        private final Environment env;
        private final String token;
        private final String pin;
        private final UniversalAgent.RegisterCallback callback;
        /**
         * Set from the register response and handed to the caller in onSignInSuccess, which only
         * runs after it has been set.
         */
        private LanmeZoCredentials creds;

        AgentRegister(final Environment environment, final String token, final String pin, final UniversalAgent.RegisterCallback callback) {
            this.context = Universal.context();
            this.env = environment;
            this.token = token;
            this.pin = pin;
            this.callback = callback;
        }

        void execute() {
            Trace.d(TAG + "execute()");

            final String fcmToken = Fcm.getToken(context);
            // A stored Fcm token is used directly; only a null token triggers a fetch, and a
            // failed fetch fails the registration.
            if (fcmToken != null) {
                register(fcmToken);
            } else {
                LanmeZoClient.fetchFcmToken(context, this);
            }
        }

        @Override
        public void onFetchFcmTokenSuccess(final String fcmToken) {
            Trace.d(TAG + "onFetchFcmTokenSuccess()");
            register(fcmToken);
        }

        @Override
        public void onFetchFcmTokenFailure() {
            Trace.e(TAG + "onFetchFcmTokenFailure()");
            callbackOnFailure();
        }

        private void register(final String fcmToken) {
            final Register.Request request = new Register.Request(token, pin, fcmToken);
            get(env).register(request).enqueue(this);
        }

        @Override
        public void onResponse(Call<Register.Response> call, Response<Register.Response> response) {
            if (response.isSuccessful()) {
                Trace.d(TAG + "onResponse()");
                creds = LanmeZoCredentials.parse(env, response.body());
                if (creds != null) {
                    // invalidate() must run before save: it deletes the stored credentials and
                    // session, so running it afterwards would erase the new credentials. It also
                    // clears the logs and posts an unregistration event for the previous
                    // registration.
                    AgentClient.invalidate();
                    creds.save(context);
                    Fcm.sync(context); // mark fcm token as in sync since it has been sent as part of this client registration
                    // Forced, so a new session is requested with the new credentials; the sign-in
                    // outcome comes back to this object's SignInCallback methods.
                    AgentClient.signIn(true, this);
                } else {
                    Trace.e(TAG + "onResponse() invalid credentials");
                    callbackOnFailure();
                }
            } else {
                Trace.e(TAG + "onResponse() " + response.code() + " " + response.message());
                callbackOnFailure();
            }
        }

        @Override
        public void onFailure(Call<Register.Response> call, Throwable t) {
            Trace.e(TAG + "onFailure()\n" + Util.printStackTrace(t));
            callbackOnFailure();
        }

        @Override
        public void onSignInSuccess(LanmeZoSession session) {
            Trace.d(TAG + "onSignInSuccess()");
            Agent.onSignInSuccess(context);
            callbackOnSuccess(creds);
        }

        @Override
        public void onSignInError() {
            Trace.e(TAG + "onSignInError()");
            callbackOnFailure();
        }

        @Override
        public void onSignInFailure() {
            Trace.e(TAG + "onSignInFailure()");
            callbackOnFailure();
        }

        /**
         * The registration event carries the credentials on success, while callbackOnFailure posts
         * it with none.
         */
        private void callbackOnSuccess(LanmeZoCredentials credentials) {
            callback.onRegisterSuccess(credentials);
            Rtcc.instance().bus().post(new UniversalAgentRegistrationEvent(credentials));
        }

        private void callbackOnFailure() {
            callback.onRegisterFailure();
            Rtcc.instance().bus().post(new UniversalAgentRegistrationEvent());
        }
    }
}
