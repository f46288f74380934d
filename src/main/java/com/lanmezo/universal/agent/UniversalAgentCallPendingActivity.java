/*
 * Shows one pending incoming call as a dialog over its own activity. The static ask methods build
 * the PendingIntent a notification uses to open it, with the pushed message as an extra. onCreate
 * reads that message back, records the instance in showing and builds the dialog, whose buttons go
 * through answer to UniversalAgent. The static finish methods use showing to close the screen from
 * outside when the URL matches. onDestroy clears showing and dismisses the dialog.
 */
package com.lanmezo.universal.agent;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.event.UniversalAgentCallRequestEvent;
import com.lanmezo.universal.agent.event.UniversalAgentGuestReadyEvent;

/**
 * Full-screen answer to an incoming-call notification (guest ready or agent call request): an
 * Accept/Decline dialog whose answer goes to UniversalAgent. It closes itself when the
 * notification is answered or times out elsewhere.
 */
public class UniversalAgentCallPendingActivity extends AppCompatActivity {
    private static final String EXTRA_MESSAGE = "extra_message";

    /**
     * The activity on screen, if any, so finish(Context, message) can close it from outside.
     */
    private static UniversalAgentCallPendingActivity showing;

    /**
     * Holds either message type in one field. instanceof then decides the dialog texts and which
     * agent method an answer goes to.
     */
    private Parcelable message;
    /**
     * Kept so onDestroy can dismiss it. It stays null when onCreate finishes early.
     */
    private AlertDialog dialog;

    public static PendingIntent ask(final Context context, final UniversalAgentGuestReadyEvent.Message message) {
        // The URL is passed separately because the two message types share no common type that
        // exposes it.
        return ask(context, message, message.url());
    }

    public static PendingIntent ask(final Context context, final UniversalAgentCallRequestEvent.Message message) {
        return ask(context, message, message.url());
    }

    /**
     * The URL is the request code, so the notifications of two different sessions keep their own
     * intents; FLAG_UPDATE_CURRENT refreshes the message of the same one.
     */
    private static PendingIntent ask(final Context context, final Parcelable message, final String url) {
        final Intent intent = new Intent(context, UniversalAgentCallPendingActivity.class);
        // Required because the notification starts it from outside any activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_MESSAGE, message);
        // String.valueOf turns a null URL into "null", so hashCode cannot throw. For example, two
        // different URLs get separate PendingIntents, while a second push for the same URL updates
        // the first one's extra.
        return PendingIntent.getActivity(context, String.valueOf(url).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void finish(final Context context, final UniversalAgentGuestReadyEvent.Message message) {
        // The context is not used; closing works through the static showing reference.
        finish(message.url());
    }

    public static void finish(final Context context, final UniversalAgentCallRequestEvent.Message message) {
        finish(message.url());
    }

    /**
     * Closes the activity on screen when it shows a message of this URL; does nothing otherwise.
     */
    private static void finish(final String url) {
        final UniversalAgentCallPendingActivity activity = showing;
        // A screen showing another call's URL stays open, so answering one notification never
        // closes the screen of a different call.
        if ((activity != null) && (url != null) && url.equals(activity.url())) {
            activity.finish();
        }
    }

    private String url() {
        if (message instanceof UniversalAgentGuestReadyEvent.Message) {
            return ((UniversalAgentGuestReadyEvent.Message) message).url();
        } else if (message instanceof UniversalAgentCallRequestEvent.Message) {
            return ((UniversalAgentCallRequestEvent.Message) message).url();
        }
        // Null for a missing extra, an unknown message type or a message without a URL; onCreate
        // treats all of these as nothing to answer.
        return null;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(null);
        // getParcelableExtra returns null when the intent has no such extra.
        message = getIntent().getParcelableExtra(EXTRA_MESSAGE);
        // Without a message there is nothing to answer.
        if (url() == null) {
            finish();
            return;
        }
        // Set only after the message check, so showing never points at a screen that finishes at
        // once.
        showing = this;
        // Since url() was non-null, the message is one of the two types. This flag picks every
        // string of the dialog, and answer uses the same instanceof split.
        final boolean guestReady = message instanceof UniversalAgentGuestReadyEvent.Message;
        dialog = new AlertDialog.Builder(this)
                .setTitle(guestReady ? R.string.universal_agent_notification_guest_ready_title
                        : R.string.universal_agent_notification_agent_call_request_title)
                .setMessage(guestReady ? R.string.universal_agent_notification_guest_ready_text
                        : R.string.universal_agent_notification_agent_call_request_text)
                .setPositiveButton(guestReady ? R.string.universal_agent_notification_guest_ready_accept
                        : R.string.universal_agent_notification_agent_call_request_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        answer(true);
                    }
                })
                .setNegativeButton(guestReady ? R.string.universal_agent_notification_guest_ready_deny
                        : R.string.universal_agent_notification_agent_call_request_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        answer(false);
                    }
                })
                // Back closes the screen only; the notification keeps ringing until answered.
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        finish();
                    }
                })
                .create();
        dialog.show();
    }

    private void answer(final boolean accept) {
        final UniversalAgent agent = Universal.agent();
        // onCreate finished early for any other extra, so the else branch can only see an agent
        // call request and its cast holds.
        if (message instanceof UniversalAgentGuestReadyEvent.Message) {
            final UniversalAgentGuestReadyEvent.Message guestReady = (UniversalAgentGuestReadyEvent.Message) message;
            if (accept) {
                agent.onGuestReadyAccepted(guestReady);
            } else {
                agent.onGuestReadyDenied(guestReady);
            }
        } else {
            final UniversalAgentCallRequestEvent.Message callRequest = (UniversalAgentCallRequestEvent.Message) message;
            if (accept) {
                agent.onAgentCallRequestAccepted(callRequest);
            } else {
                agent.onAgentCallRequestDenied(callRequest);
            }
        }
        // The screen closes after every answer; onDestroy then clears showing and dismisses the
        // dialog.
        finish();
    }

    @Override
    protected void onDestroy() {
        // Compared first so that an older screen being destroyed does not clear showing after a
        // newer screen has replaced it.
        if (showing == this) {
            showing = null;
        }
        if (dialog != null) {
            // Dismissing the dialog before the activity goes away keeps Android from reporting a
            // leaked window.
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
