/*
 * Describes one guest invitation: the use case, the identifying suffix, the guest's reference and,
 * for SMS and e-mail, where it goes and the invitee's display name. The three nested subclasses
 * differ only in what they pass to the shared constructor. That constructor fills in a random
 * suffix when none is given, so a caller that gave none can still read suffix() to revoke the
 * invitation later.
 */
package com.lanmezo.universal.agent.model;

import android.text.TextUtils;

import com.lanmezo.universal.internal.api.LanmeZoClient;

/**
 * An invitation of a guest under the agent's guest use case, sent by SMS or e-mail, or handed back
 * as a URL. The suffix identifies the invitation; an invite made without one gets a random one.
 * The reference is the guest's name as the agent will see it; the display name only names the
 * invitee in the activity logs.
 */
public abstract class GuestInvite {

    private final GuestUsecase usecase;
    private final String suffix;
    private final String reference;
    private final String invitee;
    private final String displayName;

    /**
     * Package-private, so subclasses can only come from this package, such as the three nested
     * ones here.
     */
    GuestInvite(final GuestUsecase usecase, final String suffix, final String reference, final String invitee,
            final String displayName) {
        this.usecase = usecase;
        // TextUtils.isEmpty is true for both null and "", so both get a random suffix. For
        // example, suffix "abc" is kept, while "" is replaced by
        // LanmeZoClient.generateRandomSuffix().
        this.suffix = TextUtils.isEmpty(suffix) ? LanmeZoClient.generateRandomSuffix() : suffix;
        this.reference = reference;
        this.invitee = invitee;
        this.displayName = displayName;
    }

    public GuestUsecase usecase() {
        return usecase;
    }

    public String suffix() {
        return suffix;
    }

    public String reference() {
        return reference;
    }

    /**
     * The phone number or e-mail address the invitation goes to; null for a URL invite.
     */
    public String invitee() {
        return invitee;
    }

    /**
     * Null for a URL invite.
     */
    public String displayName() {
        return displayName;
    }

    /**
     * Sent by SMS. A number starting with + or 00 is international; any other is local to the
     * country of the SIM card, or else of the locale.
     */
    public static class SmsInvite extends GuestInvite {
        public SmsInvite(final GuestUsecase usecase, final String suffix, final String reference,
                final String phoneNumber, final String displayName) {
            // The phone number becomes the invitee and is stored as given, without checks.
            super(usecase, suffix, reference, phoneNumber, displayName);
        }
    }

    public static class EmailInvite extends GuestInvite {
        public EmailInvite(final GuestUsecase usecase, final String suffix, final String reference,
                final String email, final String displayName) {
            // The address becomes the invitee and is stored as given, without checks.
            super(usecase, suffix, reference, email, displayName);
        }
    }

    /**
     * Sends nothing: the invitation URL is handed to UniversalAgent.InviteGuestUrlCallback.
     */
    public static class UrlInvite extends GuestInvite {
        public UrlInvite(final GuestUsecase usecase, final String suffix, final String reference) {
            // Null invitee and display name are what invitee() and displayName() return for a URL
            // invite.
            super(usecase, suffix, reference, null, null);
        }
    }
}
