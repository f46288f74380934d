/*
 * Keeps the FCM registration token and a sync timestamp in private shared preferences, and through
 * onTokenRefresh decides whether a newly issued token is a real change. Storing a token erases the
 * sync mark, so isSync tells whether the current token has been marked synced since it was stored.
 * invalidate wipes both, and delete asks Firebase to drop the token and the instance ID.
 */
package com.lanmezo.universal.internal.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lanmezo.universal.R;
import com.lanmezo.universal.util.Trace;

import java.io.IOException;

public final class Fcm {

    private static final String SHARED_PREFERENCES_NAME = "universal_fcm";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_SYNC = "sync";

    public static String senderId(Context context) {
        return context.getString(R.string.universal_feature_fcm_sender_id);
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Removing the sync key together with writing the token makes isSync report false until sync
     * is called again for this token.
     */
    public static void setToken(Context context, String token) {
        getSharedPreferences(context)
                .edit()
                .putString(KEY_TOKEN, token)
                .remove(KEY_SYNC)
                .apply();
    }

    public static String getToken(Context context) {
        return getSharedPreferences(context).getString(KEY_TOKEN, null);
    }

    public static void sync(Context context) {
        getSharedPreferences(context)
                .edit()
                .putLong(KEY_SYNC, System.currentTimeMillis())
                .apply();
    }

    /**
     * A missing key reads as 0, so only a stored timestamp above zero counts as synced.
     */
    public static boolean isSync(Context context) {
        return getSharedPreferences(context).getLong(KEY_SYNC, 0) > 0L;
    }

    public static void invalidate(Context context) {
        getSharedPreferences(context).edit()
                .clear()
                .apply();
    }

    /**
     * An IOException from either call is only logged, and the local preferences are left as they
     * are.
     */
    public static void delete(Context context) {
        try {
            FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
            instanceId.deleteToken(senderId(context), FirebaseMessaging.INSTANCE_ID_SCOPE);
            instanceId.deleteInstanceId();
        } catch (IOException io) {
            Trace.e(io);
        }
    }

    /**
     * Returns true only for a non-empty token unlike the stored one. An empty token clears all
     * state and an equal token changes nothing. With "a" stored and "b" arriving, "b" is stored
     * and true comes back.
     */
    static boolean onTokenRefresh(Context context, String newToken) {
        if (TextUtils.isEmpty(newToken)) {
            invalidate(context);
            return false;
        } else if (!newToken.equals(getToken(context))) {
            setToken(context, newToken);
            return true;
        } else {
            return false;
        }
    }
}
