/*
 * Wraps the call's parameter extras with typed getters and setters, one fixed key per value, so
 * every reader and writer of a value agrees on its key and type. The state is shared through the
 * Call object itself: any code holding the same call sees the same extras. Getters return whatever
 * the extras hold under the key, and null when nothing was put there.
 */
package com.lanmezo.universal.internal.util;

import com.lanmezo.universal.internal.proposition.Proposition;

import net.midanex.sdk.Call;
import net.midanex.sdk.ScreenshareModule;

/**
 * Per-call values the library keeps in the call's parameter extras, so they live and end with the
 * call.
 */
public final class CallParameters {
    /**
     * ScreenshareModule.Profile (Serializable) capping the screencast size.
     */
    private static final String SCREENCAST_PROFILE = "SCREENCAST_PROFILE";
    /**
     * String in the form of DataChannelParser.Location.format.
     */
    private static final String LAST_LOCAL_LOCATION = "LAST_LOCAL_LOCATION";
    /**
     * Proposition (Parcelable) received during the call and not answered yet, its template kept.
     */
    private static final String PENDING_PROPOSITION = "PENDING_PROPOSITION";
    /**
     * Boolean, true while the share prompt (ShareDialog) is on screen.
     */
    private static final String SHARE_PROMPT_DISPLAYED = "SHARE_PROMPT_DISPLAYED";

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private CallParameters() {
    }

    /**
     * Null when no profile was set for the call.
     */
    public static ScreenshareModule.Profile getScreencastProfile(final Call call) {
        // The cast assumes only setScreencastProfile writes this key; a value of another type
        // stored under it would make the cast throw ClassCastException.
        return (ScreenshareModule.Profile) call.parameters().extras().getSerializable(SCREENCAST_PROFILE);
    }

    public static void setScreencastProfile(final Call call, final ScreenshareModule.Profile profile) {
        call.parameters().extras().putSerializable(SCREENCAST_PROFILE, profile);
    }

    /**
     * The last location this device sent to the remote side.
     */
    public static void setLastLocalLocation(final Call call, final String location) {
        // Overwrites any earlier location for the call; the string is stored exactly as given.
        call.parameters().extras().putString(LAST_LOCAL_LOCATION, location);
    }

    /**
     * Null when the call has no proposition waiting for an answer.
     */
    public static Proposition getPendingProposition(final Call call) {
        return call.parameters().extras().getParcelable(PENDING_PROPOSITION);
    }

    public static void setPendingProposition(final Call call, final Proposition proposition) {
        // Replaces any earlier pending proposition, so at most one waits per call.
        call.parameters().extras().putParcelable(PENDING_PROPOSITION, proposition);
    }

    public static void removePendingProposition(final Call call) {
        // After this, getPendingProposition returns null until a new proposition is set.
        call.parameters().extras().remove(PENDING_PROPOSITION);
    }

    public static void setSharePromptDisplayed(final Call call, final boolean displayed) {
        // false is stored as a value under the key rather than removing the key.
        call.parameters().extras().putBoolean(SHARE_PROMPT_DISPLAYED, displayed);
    }
}
