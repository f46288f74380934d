/*
 * Builds the JSON bodies for case-report events, one report per timeline event. A State constant
 * makes an empty report through report(). A static factory then fills only the fields that event
 * carries, and the fluent role methods (asHost, asGuest, asAttendee) stamp the sender's role. The
 * same Data class also receives the server's answer, so id and showConsent are read back from it.
 * Optional values are boxed or reference types, so a field left null is omitted from the body.
 */
package com.lanmezo.universal.internal.report;

import android.location.Location;

import com.google.gson.annotations.SerializedName;
import com.lanmezo.universal.agent.model.GuestInvite;
import com.lanmezo.universal.model.Configuration;

import java.util.Locale;

import net.midanex.sdk.Call;
import net.midanex.sdk.User;

/**
 * One event on the timeline of a support case, sent as {"caseReport":{"state":…, …}} to the
 * case-report endpoints. The answer to a POST has the same shape and carries the created "id"
 * and, for a guest, "showConsent". Gson leaves null fields out, so each factory sends only what
 * its event has; the role ("host", "guest" or "attendee") is sent by the factories that name it.
 */
public class NewCaseReport {

    /**
     * These are the only role values the factories send.
     */
    private static final String ROLE_HOST = "host";
    private static final String ROLE_GUEST = "guest";
    private static final String ROLE_ATTENDEE = "attendee";

    /**
     * Public so the caller can read id and showConsent from a decoded answer.
     */
    @SerializedName("caseReport")
    public Data data;

    /**
     * Private: every report starts from Data.State.report(), so none exists without a state.
     */
    private NewCaseReport(final Data.State state) {
        this.data = new Data(state);
    }

    public static class Data {
        /**
         * Answer only: the id of the created case report.
         */
        @SerializedName("id")
        public String id;
        /**
         * Answer only: false when the guest may skip consent.
         */
        @SerializedName("showConsent")
        public Boolean showConsent;
        /**
         * Sent under the name given by the constant's SerializedName annotation, not its Java
         * name.
         */
        @SerializedName("state")
        State state;
        @SerializedName("role")
        String role;
        /**
         * How a guest came in: "acd", "suffix", "code" or "direct".
         */
        @SerializedName("type")
        String type;
        @SerializedName("suffix")
        String suffix;
        /**
         * Boxed so that a report without a use case sends no "usecase" key at all, rather than 0.
         */
        @SerializedName("usecase")
        Integer usecase;
        @SerializedName("reference")
        String reference;
        @SerializedName("invitee")
        String invitee;
        @SerializedName("uid")
        String uid;
        @SerializedName("displayname")
        String displayName;
        /**
         * Boxed like usecase. asAttendee(null) therefore sets the attendee role but sends no
         * invitation.
         */
        @SerializedName("invitation")
        Integer invitation;
        @SerializedName("action")
        String action;
        @SerializedName("status")
        String status;
        @SerializedName("content")
        String content;
        /**
         * Only consent() sets this, so no factory sends it on its own.
         */
        @SerializedName("consent")
        Integer consent;
        /**
         * The name of the engine's Call.EndReason.
         */
        @SerializedName("endReason")
        String endReason;
        @SerializedName("location")
        Coordinates location;
        @SerializedName("pin")
        String pin;

        Data(final State state) {
            this.state = state;
        }

        /**
         * Each constant is one event kind. The annotated strings are what the server sees, so
         * changing them changes the protocol, while renaming the Java constants does not.
         */
        public enum State {
            @SerializedName("suffix_created") SUFFIX_CREATED,
            @SerializedName("suffix_deleted") SUFFIX_DELETED,
            @SerializedName("notification_received") NOTIFICATION_RECEIVED,
            @SerializedName("call_accepted") CALL_ACCEPTED,
            @SerializedName("call_declined") CALL_DECLINED,
            @SerializedName("reference_fetched") REFERENCE_FETCHED,
            @SerializedName("connected") CONNECTED,
            @SerializedName("call_active") CALL_ACTIVE,
            @SerializedName("call_ended") CALL_ENDED,
            @SerializedName("action") ACTION,
            @SerializedName("message_sent") MESSAGE_SENT,
            @SerializedName("consent_accepted") CONSENT_ACCEPTED,
            @SerializedName("consent_denied") CONSENT_DENIED,
            @SerializedName("user_location") USER_LOCATION;

            /**
             * A new report of this state, for the fluent calls to complete.
             */
            public NewCaseReport report() {
                // Returns a new report each time, so two reports built from one state never share
                // data.
                return new NewCaseReport(this);
            }
        }

        /**
         * Copies the three numbers when it is built, so later changes to the Location object do
         * not reach the report.
         */
        static class Coordinates {
            @SerializedName("latitude")
            final double latitude;
            @SerializedName("longitude")
            final double longitude;
            @SerializedName("accuracy")
            final float accuracy;

            Coordinates(final Location location) {
                this.latitude = location.getLatitude();
                this.longitude = location.getLongitude();
                this.accuracy = location.getAccuracy();
            }
        }
    }

    //region Roles and values
    public NewCaseReport asHost() {
        // Each role method overwrites role, so when several are chained the last one wins.
        data.role = ROLE_HOST;
        return this;
    }

    public NewCaseReport asGuest() {
        data.role = ROLE_GUEST;
        return this;
    }

    public NewCaseReport asAttendee(final Integer invitation) {
        data.role = ROLE_ATTENDEE;
        // Only the attendee role carries an invitation. Calling asHost or asGuest afterwards
        // changes the role but leaves the invitation set.
        data.invitation = invitation;
        return this;
    }

    public NewCaseReport consent(final int consent) {
        data.consent = consent;
        return this;
    }

    public NewCaseReport location(final Location location) {
        data.location = new Data.Coordinates(location);
        return this;
    }

    private NewCaseReport user(final User user) {
        // Sends the engine user's uid and display name. The connected factories use this to tie
        // the case to the signed-in identity.
        data.uid = user.uid();
        data.displayName = user.displayName();
        return this;
    }
    //endregion

    //region Agent side: invitation and incoming call
    static NewCaseReport suffixCreated(final GuestInvite invite) {
        final NewCaseReport report = Data.State.SUFFIX_CREATED.report();
        // Carries everything the server needs to match the guest later: suffix, use case id,
        // reference and invitee.
        report.data.suffix = invite.suffix();
        report.data.usecase = invite.usecase().id();
        report.data.reference = invite.reference();
        report.data.invitee = invite.invitee();
        return report;
    }

    static NewCaseReport suffixDeleted(final String suffix) {
        final NewCaseReport report = Data.State.SUFFIX_DELETED.report();
        report.data.suffix = suffix;
        return report;
    }

    static NewCaseReport notificationReceived() {
        return Data.State.NOTIFICATION_RECEIVED.report();
    }

    static NewCaseReport callAccepted() {
        return Data.State.CALL_ACCEPTED.report();
    }

    static NewCaseReport callDeclined() {
        return Data.State.CALL_DECLINED.report();
    }
    //endregion

    //region Reference fetched
    private static NewCaseReport referenceFetchedAsGuest(final Configuration configuration, final String type) {
        // Shared by the four guest factories, which differ only in the type string and one extra
        // field. The reference sent is configuration.lanmezo().
        final NewCaseReport report = Data.State.REFERENCE_FETCHED.report().asGuest();
        report.data.type = type;
        report.data.reference = configuration.lanmezo();
        report.data.displayName = configuration.displayName();
        return report;
    }

    static NewCaseReport referenceFetchedAsGuestAcd(final Configuration configuration) {
        return referenceFetchedAsGuest(configuration, "acd");
    }

    static NewCaseReport referenceFetchedAsGuestSuffix(final Configuration configuration) {
        final NewCaseReport report = referenceFetchedAsGuest(configuration, "suffix");
        // Only the suffix route sends the suffix the guest came in with.
        report.data.suffix = configuration.suffix();
        return report;
    }

    static NewCaseReport referenceFetchedAsGuestCode(final Configuration configuration) {
        final NewCaseReport report = referenceFetchedAsGuest(configuration, "code");
        // Only the code route sends the pin.
        report.data.pin = configuration.pin();
        return report;
    }

    static NewCaseReport referenceFetchedAsGuestDirect(final Configuration configuration) {
        return referenceFetchedAsGuest(configuration, "direct");
    }

    static NewCaseReport referenceFetchedAsHost() {
        // A host's reference report carries nothing beyond state and role.
        return Data.State.REFERENCE_FETCHED.report().asHost();
    }

    static NewCaseReport referenceFetchedAsAttendee(final Configuration configuration) {
        // An attendee reports its invitation from the configuration. A null invitation leaves the
        // key out.
        return Data.State.REFERENCE_FETCHED.report().asAttendee(configuration.invitation());
    }
    //endregion

    //region Connection and call
    static NewCaseReport connectedAsHost(final Configuration configuration, final User user) {
        return Data.State.CONNECTED.report().asHost().user(user);
    }

    static NewCaseReport connectedAsGuest(final Configuration configuration, final User user) {
        // The configuration argument is not read here. The host and guest versions differ only in
        // role.
        return Data.State.CONNECTED.report().asGuest().user(user);
    }

    static NewCaseReport connectedAsAttendee(final Configuration configuration, final User user) {
        // The attendee version also takes its invitation from the configuration.
        return Data.State.CONNECTED.report().asAttendee(configuration.invitation()).user(user);
    }

    /**
     * Sent for host and guest alike; the status is the call's, lower-cased.
     */
    static NewCaseReport callActive(final Call call) {
        final NewCaseReport report = Data.State.CALL_ACTIVE.report();
        // Locale.US keeps the lower-casing the same on every device locale. For example, a status
        // named ACTIVE is sent as "active" even on a Turkish device, where the default locale
        // would produce a dotless i.
        report.data.status = call.status().name().toLowerCase(Locale.US);
        return report;
    }

    static NewCaseReport callActiveAsAttendee(final Configuration configuration, final Call call) {
        // Adds the attendee role and invitation to the role-less report from callActive.
        return callActive(call).asAttendee(configuration.invitation());
    }

    private static NewCaseReport callEnded(final Call.EndReason endReason) {
        final NewCaseReport report = Data.State.CALL_ENDED.report();
        // A null reason leaves endReason null, so the ended report then has no "endReason" key.
        report.data.endReason = (endReason != null) ? endReason.name() : null;
        return report;
    }

    static NewCaseReport callEndedAsHost(final Call.EndReason endReason) {
        return callEnded(endReason).asHost();
    }

    static NewCaseReport callEndedAsGuest(final Call.EndReason endReason) {
        return callEnded(endReason).asGuest();
    }

    static NewCaseReport callEndedAsAttendee(final Configuration configuration, final Call.EndReason endReason) {
        return callEnded(endReason).asAttendee(configuration.invitation());
    }
    //endregion

    //region User actions and chat
    private static NewCaseReport action(final String action, final String status) {
        final NewCaseReport report = Data.State.ACTION.report();
        report.data.action = action;
        // The action and status strings are sent exactly as given, with no mapping.
        report.data.status = status;
        return report;
    }

    static NewCaseReport actionHost(final String action, final String status) {
        return action(action, status).asHost();
    }

    static NewCaseReport actionGuest(final String action, final String status) {
        return action(action, status).asGuest();
    }

    static NewCaseReport actionAttendee(final String action, final String status, final int invitation) {
        // The int invitation is boxed here, so attendee action reports always carry one.
        return action(action, status).asAttendee(invitation);
    }

    /**
     * The content is null unless the configuration asks for chat content to be reported.
     */
    static NewCaseReport messageSent(final String content) {
        final NewCaseReport report = Data.State.MESSAGE_SENT.report();
        // A null content leaves the key out, so the report records that a message was sent without
        // its text.
        report.data.content = content;
        return report;
    }
    //endregion
}
