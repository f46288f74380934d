/*
 * Agent-side facade. Every action forwards to AgentClient, whose results come back through the
 * callback interfaces declared at the bottom. Stored agent state, such as availability and fetched
 * use cases, is read from Agent with Universal.context(), so Universal.init must have run first.
 * On the bus it turns guest-ready and agent-call-request events into incoming-call notifications.
 * The answer screen then calls the matching Accepted or Denied method, which clears the
 * notification and reports the answer through CaseReportClient. On acceptance it also starts a
 * session from the pushed URL.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.event.UniversalAgentCallRequestEvent;
import com.lanmezo.universal.agent.event.UniversalAgentGuestReadyEvent;
import com.lanmezo.universal.agent.model.AcdRequest;
import com.lanmezo.universal.agent.model.AcdUsecase;
import com.lanmezo.universal.agent.model.AgentUsecase;
import com.lanmezo.universal.agent.model.GuestInvite;
import com.lanmezo.universal.agent.model.GuestUsecase;
import com.lanmezo.universal.internal.agent.Agent;
import com.lanmezo.universal.internal.agent.AgentClient;
import com.lanmezo.universal.internal.api.model.LanmeZoCredentials;
import com.lanmezo.universal.internal.api.model.LanmeZoSession;
import com.lanmezo.universal.internal.model.ConfigurationParser;
import com.lanmezo.universal.internal.report.CaseReportClient;
import com.lanmezo.universal.internal.ui.UniversalNotification;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Environment;
import com.lanmezo.universal.util.Trace;

import net.midanex.sdk.Event;

/**
 * The agent side of the library, from Universal.agent(): registration, sign-in, use cases, guest
 * invitations and distributed calls. Universal.init registers it on the bus, where it rings the
 * incoming-call notification of each guest-ready and agent-call push; the notification's answer
 * comes back to the on...Accepted and on...Denied methods.
 */
public class UniversalAgent {
    private static final String TAG = "UniversalAgent.";

    /**
     * Holds no state of its own, since everything it reads goes through Agent and
     * Universal.context(). Only the instance made by Universal.init is on the bus, so only that
     * one reacts to incoming calls.
     */
    public UniversalAgent() {
    }

    /**
     * True once the agent has registered and signed in on this device.
     */
    public boolean isAvailable() {
        return Agent.isAvailable(Universal.context());
    }

    public void register(final Environment environment, final String token, final String pin, final RegisterCallback callback) {
        // Only the environment is traced; the token and pin are kept out of the log.
        Trace.d(TAG + "register(" + environment + ")");
        AgentClient.register(environment, token, pin, callback);
    }

    public void signIn(final SignInCallback callback) {
        AgentClient.signIn(callback);
    }

    /**
     * The use cases arrive through guestUsecase(), agentUsecase() and acdUsecase() and in the
     * UniversalAgentFetchUsecasesEvent.
     */
    public void fetchUsecases(final FetchUsecasesCallback callback) {
        AgentClient.fetchUsecases(callback);
    }

    /**
     * A UrlInvite needs an InviteGuestUrlCallback, which receives the invitation URL.
     */
    public void inviteGuest(final GuestInvite invite, final InviteGuestCallback callback) {
        AgentClient.inviteGuest(invite, callback);
    }

    /**
     * Only the latest invitation can be revoked; any other suffix does nothing and calls nothing
     * back.
     */
    public void revokeInvite(final String suffix, final RevokeInviteCallback callback) {
        AgentClient.revokeInvite(suffix, callback);
    }

    /**
     * Asks the agent named by the configuration's callee id to join a call.
     */
    public void notifyAgent(final Configuration configuration, final AgentUsecase usecase) {
        AgentClient.notifyAgent(configuration, usecase);
    }

    public void executeAcd(final AcdRequest request) {
        AgentClient.executeAcd(request);
    }

    public void unregister(final UnregisterCallback callback) {
        AgentClient.unregister(callback);
    }

    public GuestUsecase guestUsecase() {
        // These getters read through Universal.context(), so they need Universal.init to have run.
        return Agent.getGuestUsecase(Universal.context());
    }

    public AgentUsecase agentUsecase() {
        return Agent.getAgentUsecase(Universal.context());
    }

    public AcdUsecase acdUsecase() {
        return Agent.getAcdUsecase(Universal.context());
    }

    //region Incoming calls
    @Event
    public void onUniversalAgentGuestReadyEvent(final UniversalAgentGuestReadyEvent event) {
        Trace.d(TAG + "onUniversalAgentGuestReadyEvent(" + event.message().url() + ")");
        // The message carries the join URL that acceptance later parses into the session
        // configuration.
        UniversalNotification.GUEST_READY.show(Universal.context(), event.message());
    }

    @Event
    public void onUniversalAgentCallRequestEvent(final UniversalAgentCallRequestEvent event) {
        Trace.d(TAG + "onUniversalAgentCallRequestEvent(" + event.message().url() + ")");
        UniversalNotification.AGENT_CALL_REQUEST.show(Universal.context(), event.message());
    }

    /**
     * Removes the notification, reports the acceptance, then joins the guest's session.
     */
    public void onGuestReadyAccepted(final UniversalAgentGuestReadyEvent.Message message) {
        Trace.d(TAG + "onGuestReadyAccepted()");
        UniversalNotification.GUEST_READY.cancel(Universal.context(), message);
        CaseReportClient.onGuestReadyAccepted(message);
        // Universal.start returns false while a session already runs and its result is not checked
        // here. In that case the acceptance is still reported but no session is joined.
        Universal.start(ConfigurationParser.parse(message.url()));
    }

    /**
     * Denying only clears the notification and reports the answer; no session starts.
     */
    public void onGuestReadyDenied(final UniversalAgentGuestReadyEvent.Message message) {
        Trace.d(TAG + "onGuestReadyDenied()");
        UniversalNotification.GUEST_READY.cancel(Universal.context(), message);
        CaseReportClient.onGuestReadyDenied(message);
    }

    public void onAgentCallRequestAccepted(final UniversalAgentCallRequestEvent.Message message) {
        Trace.d(TAG + "onAgentCallRequestAccepted()");
        UniversalNotification.AGENT_CALL_REQUEST.cancel(Universal.context(), message);
        CaseReportClient.onAgentCallAccepted(message);
        // As with a guest, the acceptance is reported even when a running session makes
        // Universal.start return false.
        Universal.start(ConfigurationParser.parse(message.url()));
    }

    public void onAgentCallRequestDenied(final UniversalAgentCallRequestEvent.Message message) {
        Trace.d(TAG + "onAgentCallRequestDenied()");
        UniversalNotification.AGENT_CALL_REQUEST.cancel(Universal.context(), message);
        CaseReportClient.onAgentCallDenied(message);
    }
    //endregion

    //region Callbacks
    /**
     * Error: not registered, or the server refused the sign-in (the registration is then wiped).
     * Failure: the server could not be reached (the registration is kept).
     */
    public interface SignInCallback {
        /**
         * Receives the session the sign-in produced.
         */
        void onSignInSuccess(LanmeZoSession session);

        void onSignInError();

        void onSignInFailure();

        /**
         * Does nothing; extended by callers that only act on success.
         */
        class Simple implements SignInCallback {
            @Override
            public void onSignInSuccess(final LanmeZoSession session) {
            }

            @Override
            public void onSignInError() {
            }

            @Override
            public void onSignInFailure() {
            }
        }
    }

    public interface RegisterCallback {
        void onRegisterSuccess(LanmeZoCredentials credentials);

        void onRegisterFailure();
    }

    public interface FetchUsecasesCallback {
        void onFetchUsecasesSuccess();

        void onFetchUsecasesFailure();
    }

    public interface InviteGuestCallback {
        void onInviteGuestSuccess();

        void onInviteGuestFailure();
    }

    /**
     * Required for a UrlInvite: the URL comes just before onInviteGuestSuccess.
     */
    public interface InviteGuestUrlCallback extends InviteGuestCallback {
        void onInviteGuestUrl(String url);
    }

    public interface RevokeInviteCallback {
        void onRevokeInviteSuccess();

        void onRevokeInviteFailure();
    }

    /**
     * Unregistering is local and always succeeds.
     */
    public interface UnregisterCallback {
        void onUnregisterSuccess();
    }
    //endregion
}
