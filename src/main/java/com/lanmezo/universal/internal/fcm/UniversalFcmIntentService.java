/*
 * Fetches the current FCM token either synchronously or on the service's worker thread, and the
 * service reports through a ResultReceiver. Both paths go through internalFetch, which waits for
 * Firebase and records the token via Fcm.onTokenRefresh. When the token changed and an agent is
 * available, it also signs the agent in again.
 */
package com.lanmezo.universal.internal.fcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.UniversalAgent;
import com.lanmezo.universal.internal.agent.AgentClient;
import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.util.Trace;

import java.util.concurrent.TimeUnit;

public final class UniversalFcmIntentService extends IntentService {

    public static final String RESULT_TOKEN = "fcm_token";
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ERROR = -1;

    private static final String TAG = "UniversalFcmIntentService";
    private static final String RESULT_RECEIVER = "result_receiver";

    /**
     * Blocks for up to 15 seconds, so it must run off the main thread; any failure, timeout
     * included, yields null.
     */
    public static String fetch(Context context) {
        try {
            return internalFetch(context);
        } catch (Exception e) {
            return null;
        }
    }

    public static void fetch(Context context, ResultReceiver resultReceiver) {
        Intent intent = new Intent(context, UniversalFcmIntentService.class);
        intent.putExtra(RESULT_RECEIVER, resultReceiver);
        context.startService(intent);
    }

    public UniversalFcmIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver resultReceiver = intent.getParcelableExtra(RESULT_RECEIVER);
        // Without a receiver there is nobody to answer, so no fetch is made.
        if (resultReceiver == null) {
            return;
        }
        String fcmToken = null;
        try {
            fcmToken = internalFetch(UniversalFcmIntentService.this);
            Trace.i("FCM token fetched: " + fcmToken);
        } catch (Exception e) {
            Trace.e("Fetching FCM token error\n" + Util.printStackTrace(e));
        }

        Bundle bundle = new Bundle(1);
        bundle.putString(RESULT_TOKEN, fcmToken);

        // An empty or null token, including one lost to an exception, reports RESULT_ERROR; the
        // bundle carries the token under RESULT_TOKEN either way.
        resultReceiver.send(TextUtils.isEmpty(fcmToken) ? RESULT_ERROR : RESULT_SUCCESS, bundle);
    }

    private static String internalFetch(Context context) throws Exception {
        // Tasks.await throws on timeout or on a failed task, and each caller decides whether that
        // becomes null or a logged error.
        String fcmToken = Tasks.await(FirebaseInstanceId.getInstance().getInstanceId(), 15, TimeUnit.SECONDS).getToken();
        if (Fcm.onTokenRefresh(context, fcmToken) && Universal.agent().isAvailable()) {
            AgentClient.signIn(new UniversalAgent.SignInCallback.Simple());
        }
        return fcmToken;
    }
}
