/*
 * Turns taps on notification buttons into calls on the agent. Action.pendingIntent packs an action
 * name and a Parcelable payload into a broadcast intent aimed at this receiver. onReceive reads
 * both back, maps the name to an Action and passes the payload to the matching accept or deny
 * method of Universal.agent().
 */
package com.lanmezo.universal.internal.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.UniversalAgent;
import com.lanmezo.universal.agent.event.UniversalAgentCallRequestEvent;
import com.lanmezo.universal.agent.event.UniversalAgentGuestReadyEvent;
import com.lanmezo.universal.util.Trace;

public class UniversalNotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * Key shared by the writer in pendingIntent and the reader in onReceive, so both ends must use
     * the same constant.
     */
    private static final String EXTRA_ACTION = "extra_action";
    private static final String EXTRA_DATA = "extra_data";

    @Override
    public void onReceive(Context context, Intent intent) {
        String actionName = intent.getStringExtra(EXTRA_ACTION);
        Action action;
        try {
            // valueOf needs the exact enum constant name, which is what pendingIntent stores via
            // name().
            action = Action.valueOf(actionName);
        } catch (IllegalArgumentException e) {
            // An unrecognised name is logged and the broadcast is dropped without touching the
            // agent.
            Trace.e("Unknown action: " + actionName);
            return;
        }
        Parcelable payload = intent.getParcelableExtra(EXTRA_DATA);
        UniversalAgent agent = Universal.agent();
        switch(action) {
            case AGENT_CALL_REQUEST_ACCEPT:
                // instanceof is also false for a null payload, so a missing or wrongly typed extra
                // makes this case do nothing.
                if(payload instanceof UniversalAgentCallRequestEvent.Message) {
                    agent.onAgentCallRequestAccepted((UniversalAgentCallRequestEvent.Message) payload);
                }
                break;
            case AGENT_CALL_REQUEST_DENY:
                if(payload instanceof UniversalAgentCallRequestEvent.Message) {
                    agent.onAgentCallRequestDenied((UniversalAgentCallRequestEvent.Message) payload);
                }
                break;
            // The guest-ready actions expect a different message type than the call-request
            // actions.
            case GUEST_READY_ACCEPT:
                if(payload instanceof UniversalAgentGuestReadyEvent.Message) {
                    agent.onGuestReadyAccepted((UniversalAgentGuestReadyEvent.Message) payload);
                }
                break;
            case GUEST_READY_DENY:
                if(payload instanceof UniversalAgentGuestReadyEvent.Message) {
                    agent.onGuestReadyDenied((UniversalAgentGuestReadyEvent.Message) payload);
                }
                break;
        }
    }

    public enum Action {
        GUEST_READY_ACCEPT,
        GUEST_READY_DENY,
        AGENT_CALL_REQUEST_ACCEPT,
        AGENT_CALL_REQUEST_DENY;

        /**
         * data must not be null, because its hashCode feeds the request code (name().hashCode() +
         * data.hashCode()). FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take
         * these extras.
         */
        public PendingIntent pendingIntent(Context context, Parcelable data) {
            Intent intent = new Intent(context, UniversalNotificationBroadcastReceiver.class);
            intent.putExtra(EXTRA_ACTION, name());
            intent.putExtra(EXTRA_DATA, data);
            // Each action and payload gets its own request code, so notifications shown together
            // keep their own payloads. FLAG_ONE_SHOT allows one send.
            return PendingIntent.getBroadcast(context, name().hashCode() + data.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        }
    }

}
