/*
 * Carries the dialog texts a reference supplies for consent, plus a one-way state that moves from
 * PENDING to either ACCEPTED or REFUSED. accept() and refuse() both go through answer(), which
 * sets the state and then passes this same instance to UniversalService.
 */
package com.lanmezo.universal.consent;

import com.lanmezo.universal.internal.service.UniversalService;

/**
 * The consent a reference asks of the user before the session goes on: the texts of its dialog,
 * and the user's answer. It starts pending; accept() or refuse() records the answer once and hands
 * it to the running session.
 */
public final class Consent {

    private enum State {
        PENDING,
        ACCEPTED,
        REFUSED
    }

    private final int id;
    private final String title;
    private final String message;
    private final String positiveButton;
    private final String negativeButton;
    private final String termsLabel;
    private final String termsUrl;
    /**
     * Only answer() changes this, and only away from PENDING, so once isPending() turns false it
     * stays false.
     */
    private State state = State.PENDING;

    public Consent(final int id, final String title, final String message, final String positiveButton,
                   final String negativeButton, final String termsLabel, final String termsUrl) {
        this.id = id;
        this.title = title;
        this.message = message;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        this.termsLabel = termsLabel;
        this.termsUrl = termsUrl;
    }

    public int id() {
        return id;
    }

    public String title() {
        return title;
    }

    public String message() {
        return message;
    }

    public String positiveButton() {
        return positiveButton;
    }

    public String negativeButton() {
        return negativeButton;
    }

    public String termsLabel() {
        return termsLabel;
    }

    /**
     * Null when the reference gives no terms.
     */
    public String termsUrl() {
        return termsUrl;
    }

    public boolean isPending() {
        return state == State.PENDING;
    }

    public boolean isAccepted() {
        return state == State.ACCEPTED;
    }

    public void accept() {
        answer(State.ACCEPTED);
    }

    public void refuse() {
        answer(State.REFUSED);
    }

    /**
     * Only the first answer counts; later ones are ignored.
     */
    private void answer(final State state) {
        // A second answer, for example refuse() after accept(), returns here, keeps ACCEPTED and
        // sends no second notification.
        if (this.state != State.PENDING) {
            return;
        }
        // The state is set before notifying, so UniversalService already sees isAccepted() reflect
        // this answer when it reads the consent.
        this.state = state;
        UniversalService.onConsentAnswered(this);
    }

    @Override
    public String toString() {
        return "Consent{id=" + id + ", state=" + state + '}';
    }
}
