/*
 * Maps each known key of an FCM data message to an action: find picks the constant whose key
 * equals the data key, and execute receives that entry's value as a string. The two URL-bearing
 * messages parse the value as JSON and post a timestamped event on the SDK bus. The agent messages
 * reset the agent client, and PING shows a notification with the raw value.
 */
package com.lanmezo.universal.internal.fcm;

import android.content.Context;

import com.lanmezo.universal.agent.event.UniversalAgentCallRequestEvent;
import com.lanmezo.universal.agent.event.UniversalAgentGuestReadyEvent;
import com.lanmezo.universal.internal.agent.AgentClient;
import com.lanmezo.universal.internal.ui.UniversalNotification;

import net.midanex.sdk.Rtcc;

import org.json.JSONException;
import org.json.JSONObject;

public enum  FcmMessage {

    PING("ping") {
        @Override
        public void execute(Context context, String message) {
            UniversalNotification.PING.show(context, message);
        }
    },
    GUEST_READY("guest_ready") {

        private static final String KEY_URL = "url";

        @Override
        public void execute(Context context, String data) throws JSONException {
            // The value must be a JSON object holding a string "url"; otherwise the parser or
            // getString throws JSONException, which reaches the caller.
            String url = new JSONObject(data).getString(KEY_URL);
            UniversalAgentGuestReadyEvent event = new UniversalAgentGuestReadyEvent(new UniversalAgentGuestReadyEvent.Message(System.currentTimeMillis(), url));
            Rtcc.instance().bus().post(event);
        }
    },
    AGENT_INVALIDATED("agent_invalidated") {
        @Override
        public void execute(Context context, String data) {
            AgentClient.invalidate();
        }
    },
    /**
     * Registered under the key "agent_removed" and handled exactly like AGENT_INVALIDATED.
     */
    AGENT_DELETED("agent_removed") {
        @Override
        public void execute(Context context, String data) {
            AgentClient.invalidate();
        }
    },
    AGENT_CALL_REQUEST("agent_call_request") {

        private static final String KEY_URL = "url";

        @Override
        public void execute(Context context, String data) throws JSONException {
            String url = new JSONObject(data).getString(KEY_URL);
            UniversalAgentCallRequestEvent event = new UniversalAgentCallRequestEvent(new UniversalAgentCallRequestEvent.Message(System.currentTimeMillis(), url));
            Rtcc.instance().bus().post(event);
        }
    };

    protected final String key;

    FcmMessage(String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    public abstract void execute(Context context, String data) throws JSONException;

    /**
     * Scans all constants in order and returns null when no key matches; it expects a non-null key
     * since it calls key.equals.
     */
    public static FcmMessage find(String key) {
        for (FcmMessage value : values()) {
            if (key.equals(value.key) ) {
                return value;
            }
        }
        return null;
    }
}
