/*
 * Keeps the agent state in one private SharedPreferences file: a ready flag, the three usecases as
 * Gson JSON, and an optional pending case report. The writers serialize their values and store
 * them with apply(). The readers deserialize on every call, remove an entry that fails to parse,
 * and wrap the raw model into the public usecase type. isAvailable reports only the flag, so it
 * can be true after sign-in while the usecase getters still return null until usecases are
 * fetched.
 */
package com.lanmezo.universal.internal.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.model.AcdUsecase;
import com.lanmezo.universal.agent.model.AgentUsecase;
import com.lanmezo.universal.agent.model.GuestUsecase;
import com.lanmezo.universal.internal.agent.model.UsecaseAcd;
import com.lanmezo.universal.internal.agent.model.UsecaseAgent;
import com.lanmezo.universal.internal.agent.model.UsecaseGuest;
import com.lanmezo.universal.internal.api.model.LanmeZoSession;
import com.lanmezo.universal.internal.report.PendingCaseReport;

public class Agent {

    private static final String SHARED_PREFERENCES_NAME = "universal_agent";
    // whether the usecases have been fetched so we can access them.
    private static final String KEY_READY = "ready";
    // agent to guest
    private static final String KEY_A2G = "a2g";
    // agent to agent
    private static final String KEY_A2A = "a2a";
    // distributed call, should contain title and hash
    private static final String KEY_ACD = "acd";
    // which case is pending to be reported, if any
    private static final String KEY_PENDING_CASE_REPORT = "pending";

    /**
     * One shared Gson instance serves every read and write; it keeps no state between calls.
     */
    private static final Gson GSON = new Gson();

    private static SharedPreferences prefs(Context ctx) {
        // use the application context to avoid leaking the given one.
        Context appContext = ctx.getApplicationContext();
        return appContext.getSharedPreferences(SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Removes every key, including the ready flag and any pending case report, so isAvailable
     * returns false afterwards.
     */
    public static void invalidate(Context ctx) {
        prefs(ctx).edit().clear().apply();
    }

    /**
     * Sets only the ready flag and leaves any stored usecases as they are.
     */
    static void onSignInSuccess(Context ctx) {
        prefs(ctx).edit().putBoolean(KEY_READY, true).apply();
    }

    /**
     * Gson writes a null argument as the text "null", which reads back as null, so the matching
     * getter then returns null. apply() writes to disk in the background, but the new values are
     * readable at once.
     */
    static void onFetchedUsecases(Context ctx, UsecaseGuest guestRaw,
                                  UsecaseAcd acdRaw, UsecaseAgent agentRaw) {
        prefs(ctx).edit().putBoolean(KEY_READY, true)
                .putString(KEY_A2G, GSON.toJson(guestRaw))
                .putString(KEY_ACD, GSON.toJson(acdRaw))
                .putString(KEY_A2A, GSON.toJson(agentRaw))
                .apply();
    }

    static void setPendingCaseReport(Context ctx, PendingCaseReport report) {
        prefs(ctx).edit().putString(KEY_PENDING_CASE_REPORT, GSON.toJson(report)).apply();
    }

    /**
     * Returns null when nothing is stored or the stored value can't be read. Any Exception counts,
     * not only JsonSyntaxException.
     */
    public static PendingCaseReport getPendingCaseReport(Context ctx) {
        PendingCaseReport report;
        try {
            // A missing key passes null to fromJson, which returns null without throwing, so the
            // catch runs only for unreadable content.
            report = GSON.fromJson(prefs(ctx).getString(KEY_PENDING_CASE_REPORT, null),
                    PendingCaseReport.class);
        } catch (Exception e) {
            // the stored report can't be read, thus clear it.
            prefs(ctx).edit().remove(KEY_PENDING_CASE_REPORT).apply();
            report = null;
        }
        return report;
    }

    /**
     * Removes only the report key; the ready flag and the usecases stay.
     */
    static void clearPendingCaseReport(Context ctx) {
        prefs(ctx).edit().remove(KEY_PENDING_CASE_REPORT).apply();
    }

    /**
     * False until onSignInSuccess or onFetchedUsecases has run, and false again after invalidate.
     */
    public static boolean isAvailable(Context ctx) {
        return prefs(ctx).getBoolean(KEY_READY, false);
    }

    public static GuestUsecase getGuestUsecase(Context ctx) {
        UsecaseGuest raw = getRawGuestUsecase(ctx);
        return parseGuestUsecase(raw);
    }

    /**
     * A missing key reaches GSON.fromJson as null. Only JsonSyntaxException is caught here, so other exceptions propagate.
     */
    private static UsecaseGuest getRawGuestUsecase(Context ctx) {
        UsecaseGuest raw;
        try {
            raw = GSON.fromJson(prefs(ctx).getString(KEY_A2G, null), UsecaseGuest.class);
        }catch (JsonSyntaxException e) {
            // unparseable entry: drop it.
            prefs(ctx).edit().remove(KEY_A2G).apply();
            raw = null;
        }
        return raw;
    }

    /**
     * Null in gives null out; otherwise only the id is carried into an anonymous GuestUsecase
     * subclass.
     */
    static GuestUsecase parseGuestUsecase(@Nullable UsecaseGuest usecase) {
        if (null == usecase) return null;
        return new GuestUsecase(usecase.id()){};
    }

    public static AgentUsecase getAgentUsecase(Context ctx) {
        UsecaseAgent raw = getRawAgentUsecase(ctx);
        return parseAgentUsecase(raw);
    }

    /**
     * Follows the guest read: an unparseable a2a entry is removed and null is returned, so later
     * calls read null without parsing again.
     */
    private static UsecaseAgent getRawAgentUsecase(Context ctx) {
        UsecaseAgent raw;
        try {
            raw = GSON.fromJson(prefs(ctx).getString(KEY_A2A, null), UsecaseAgent.class);
        }catch (JsonSyntaxException e) {
            prefs(ctx).edit().remove(KEY_A2A).apply();
            raw = null;
        }
        return raw;
    }

    /**
     * Copies id and hash into an anonymous AgentUsecase subclass; null stays null.
     */
    static AgentUsecase parseAgentUsecase(@Nullable UsecaseAgent usecase) {
        if (null == usecase) return null;
        return new AgentUsecase(usecase.id(), usecase.hash()){};
    }

    public static AcdUsecase getAcdUsecase(Context ctx) {
        UsecaseAcd raw = getRawAcdUsecase(ctx);
        return parseAcdUsecase(raw);
    }

    /**
     * Reads the acd entry the same way and removes it when JsonSyntaxException is thrown.
     */
    private static UsecaseAcd getRawAcdUsecase(Context ctx) {
        UsecaseAcd raw;
        try {
            raw = GSON.fromJson(prefs(ctx).getString(KEY_ACD, null), UsecaseAcd.class);
        }catch (JsonSyntaxException e) {
            prefs(ctx).edit().remove(KEY_ACD).apply();
            raw = null;
        }
        return raw;
    }

    static AcdUsecase parseAcdUsecase(@Nullable UsecaseAcd usecase) {
        if (null == usecase) return null;
        // Title and hash are fixed when parsed, but reference() is worked out again on each call.
        return new AcdUsecase(usecase.title(), usecase.hash()) {
            @Override
            public String reference() {
                // The session is looked up on every call, so the value follows the current
                // session; with no session the result is null.
                LanmeZoSession session = LanmeZoSession.get(Universal.context());
                return session != null ? session.displayName : null;
            }
        };
    }
}
