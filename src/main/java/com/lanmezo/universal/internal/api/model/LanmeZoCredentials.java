/*
 * Stores the registration credentials. parse() builds them from a Register answer, save() writes
 * them as Gson JSON under one preferences key, get() reads them back and delete() removes them.
 * The preferences file opened by prefs() is shared with LanmeZoSession, which keeps its own key in
 * it.
 */
package com.lanmezo.universal.internal.api.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.lanmezo.universal.internal.agent.model.Register;
import com.lanmezo.universal.util.Environment;

/**
 * The agent's login and password issued by public/appRegister, with the environment they belong
 * to. Stored as a JSON string in private preferences, so renaming fields breaks stored entries.
 */
@Keep
public class LanmeZoCredentials {

    /**
     * Shared by both stored objects, so changing it leaves saved credentials and sessions
     * unreadable.
     */
    private static final String SHARED_PREFERENCES_NAME = "universal_lanmezo";
    private static final String KEY_CREDENTIALS = "credentials";
    private static final Gson GSON = new Gson();

    @SerializedName("env")
    public final Environment env;
    @SerializedName("login")
    public final String login;
    @SerializedName("password")
    public final String password;

    private LanmeZoCredentials(final Environment env, final String login, final String password) {
        this.env = env;
        this.login = login;
        this.password = password;
    }

    /**
     * Null when the answer lacks the login or the password.
     */
    public static LanmeZoCredentials parse(final Environment env, final Register.Response response) {
        if ((response == null) || TextUtils.isEmpty(response.login) || TextUtils.isEmpty(response.password)) {
            return null;
        }
        return new LanmeZoCredentials(env, response.login, response.password);
    }

    static SharedPreferences prefs(final Context context) {
        // Goes through the application context, so the same file is opened whichever Context the
        // caller holds.
        return context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null when not registered, or when the stored value can't be read.
     */
    public static LanmeZoCredentials get(final Context context) {
        try {
            // A missing key yields a null string, which Gson turns into a null result. Malformed
            // JSON throws and is caught below.
            return GSON.fromJson(prefs(context).getString(KEY_CREDENTIALS, null), LanmeZoCredentials.class);
        } catch (Exception e) {
            return null;
        }
    }

    public static void delete(final Context context) {
        prefs(context).edit().remove(KEY_CREDENTIALS).apply();
    }

    public void save(final Context context) {
        // apply() writes to disk asynchronously, but a get() right after still sees the new value
        // because SharedPreferences updates its in-memory copy first.
        prefs(context).edit().putString(KEY_CREDENTIALS, GSON.toJson(this)).apply();
    }
}
