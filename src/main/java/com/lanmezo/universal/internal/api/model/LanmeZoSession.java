/*
 * Turns a signIn answer into a session record and stores it as Gson JSON under its own key, in the
 * preferences file owned by LanmeZoCredentials. It also reports whether the token has expired.
 * parse() fixes the expiry as an absolute time, so a saved session keeps its deadline across
 * restarts and hasExpired() needs no server call.
 */
package com.lanmezo.universal.internal.api.model;

import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.lanmezo.universal.util.Environment;

import java.util.concurrent.TimeUnit;

/**
 * A signed-in agent session: the token that authorizes every user/ call, the agent's login and
 * display name, and the environment. Stored next to the credentials as a JSON string, so
 * renaming fields breaks stored entries.
 */
@Keep
public class LanmeZoSession {

    private static final String KEY_SESSION = "session";
    private static final Gson GSON = new Gson();

    @SerializedName("token")
    public final String token;
    @SerializedName("login")
    public final String login;
    @SerializedName("displayname")
    public final String displayName;
    @SerializedName("env")
    public final Environment env;
    /**
     * Absolute time in milliseconds, computed from expiresIn when the answer was parsed.
     */
    @SerializedName("expiresAt")
    private final long expiresAt;

    private LanmeZoSession(final String token, final String login, final String displayName, final Environment env,
            final long expiresAt) {
        this.token = token;
        this.login = login;
        this.displayName = displayName;
        this.env = env;
        this.expiresAt = expiresAt;
    }

    /**
     * Null when the answer lacks the token or the login.
     */
    public static LanmeZoSession parse(final Environment env, final SignIn.Response response) {
        final SignIn.Response.Data data = (response != null) ? response.data : null;
        if ((data == null) || TextUtils.isEmpty(data.token) || TextUtils.isEmpty(data.login)) {
            return null;
        }
        // For example, expiresIn 3600 parsed at time T gives expiresAt T + 3,600,000 ms. A missing
        // expiresIn reads as 0, so hasExpired() is true on any later check.
        final long expiresAt = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(data.expiresIn);
        return new LanmeZoSession(data.token, data.login, data.displayName, env, expiresAt);
    }

    public boolean hasExpired() {
        // Compares against the wall clock, so moving the device clock forward or back moves the
        // expiry with it.
        return System.currentTimeMillis() >= expiresAt;
    }

    /**
     * Null when no session is stored, or when the stored value can't be read.
     */
    public static LanmeZoSession get(final Context context) {
        try {
            // Reuses the credentials' preferences file. A missing key gives null, and malformed
            // JSON is caught below.
            return GSON.fromJson(LanmeZoCredentials.prefs(context).getString(KEY_SESSION, null), LanmeZoSession.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static void delete(final Context context) {
        LanmeZoCredentials.prefs(context).edit().remove(KEY_SESSION).apply();
    }

    public void save(final Context context) {
        LanmeZoCredentials.prefs(context).edit().putString(KEY_SESSION, GSON.toJson(this)).apply();
    }
}
