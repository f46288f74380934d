/*
 * Receives Firebase token refreshes and data messages. A new token is stored through
 * Fcm.onTokenRefresh, and the agent signs in again when the token changed. Each data entry of a
 * message is dispatched to the matching FcmMessage, then the whole message is posted as a
 * UniversalFcmMessageEvent.
 */
package com.lanmezo.universal.internal.fcm;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.UniversalAgent;
import com.lanmezo.universal.internal.agent.AgentClient;
import com.lanmezo.universal.util.Trace;

import java.util.Map;

import net.midanex.sdk.Rtcc;

import org.json.JSONException;

public class UniversalFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Checked before onTokenRefresh stores the new token, so an empty stored value marks a
        // first token rather than a refresh.
        if (TextUtils.isEmpty(Fcm.getToken(UniversalFcmListenerService.this))) {
            Trace.i("Token has been automatically fetched");
        } else {
            Trace.w("Token has been automatically refreshed");
        }
        if (Fcm.onTokenRefresh(UniversalFcmListenerService.this, token) && Universal.agent().isAvailable()) {
            AgentClient.signIn(new UniversalAgent.SignInCallback.Simple());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Trace.i(String.format("UniversalFcmListenerService.onMessageReceived(%s)", message.toString()));
        Map<String, String> data = message.getData();
        // Unknown keys are skipped and a JSONException stops only its own entry, so one message
        // can run several actions.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            FcmMessage fcmMessage = FcmMessage.find(entry.getKey());
            if (fcmMessage == null) {
                continue;
            }
            try {
                fcmMessage.execute(UniversalFcmListenerService.this.getApplicationContext(), entry.getValue());
            } catch (JSONException e) {
                Trace.e(e);
            }
        }
        // Posted for every message, even one with no recognised key.
        Rtcc.instance().bus().post(new UniversalFcmMessageEvent(message));
        super.onMessageReceived(message);
    }
}
