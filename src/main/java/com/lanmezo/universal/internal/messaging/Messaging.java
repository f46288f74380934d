/*
 * Keeps one process-wide conversation tied to one Call object. from() reuses it while the same
 * call is passed, and replaces it, messages and draft included, when another call is passed.
 * send() formats text, writes it to the engine's data channel, records it whatever the outcome and
 * forwards successful messages to the case report. receive() parses incoming text, records it and
 * posts an event on the engine bus.
 */
package com.lanmezo.universal.internal.messaging;

import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.DataChannelParser;
import com.lanmezo.universal.internal.report.CaseReportClient;
import com.lanmezo.universal.internal.service.UniversalService;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Trace;

import java.util.ArrayList;
import java.util.List;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;

/**
 * The chat of the current call: its messages in order and the unsent draft. One conversation is
 * kept at a time; asking for another call's drops it. Used on the main thread.
 */
public final class Messaging {
    private static final String TAG = "Messaging: ";

    /**
     * Static and unsynchronized, so only the main thread may touch it.
     */
    private static Messaging current;

    private final Rtcc rtcc;
    private final Call call;
    private final List<Message> messages = new ArrayList<>();
    private String pendingMessage;

    private Messaging(final Rtcc rtcc, final Call call) {
        this.rtcc = rtcc;
        this.call = call;
    }

    /**
     * The conversation of call, which may be null when there is no call yet.
     */
    public static Messaging from(final Rtcc rtcc, final Call call) {
        // Compared by identity: passing a different Call instance, or null after a real call,
        // starts an empty conversation.
        if (current == null || current.call != call) {
            current = new Messaging(rtcc, call);
        }
        return current;
    }

    /**
     * A copy of the messages, oldest first.
     */
    public List<Message> get() {
        return new ArrayList<>(messages);
    }

    /**
     * Sends content as the local user over the data channel and keeps it. The returned message's
     * success says whether it went out; only one that did is reported to the case report, while a
     * session runs.
     */
    public Message.Outgoing send(final String content) {
        final User user = rtcc.user();
        // With no current user the uid is left null, and the message is still sent.
        final Message.Outgoing message = Message.newOutgoingMessage().uid(user != null ? user.uid() : null).content(content).build();
        message.success(DataChannelAction.MESSAGING.send(rtcc.dataChannel(), DataChannelParser.Messaging.format(message)));
        Trace.d(TAG + "send() " + message.isSuccess());
        // Failed messages are kept too, so the list holds them with success false.
        messages.add(message);
        final Configuration configuration = UniversalService.getConfiguration();
        // A null configuration skips the report, even for a message that went out.
        if (message.isSuccess() && configuration != null) {
            CaseReportClient.onMessageSent(configuration, message);
        }
        return message;
    }

    /**
     * For the call screen, with the text after DataChannelAction.MESSAGING's base: the message is
     * kept, unread, and posted as a UniversalMessageReceivedEvent. Text that does not parse is
     * dropped.
     */
    public void receive(final String text) {
        final Message.Incoming message = DataChannelParser.Messaging.parse(text);
        Trace.d(TAG + "receive() " + message);
        if (message == null) {
            return;
        }
        messages.add(message);
        // Posted after the message is added, so a listener that calls get() already finds it.
        rtcc.bus().post(new UniversalMessageReceivedEvent(message));
    }

    /**
     * The draft to restore when the dialog opens again, or null.
     */
    public String getPendingMessage() {
        return pendingMessage;
    }

    public void setPending(final String pendingMessage) {
        this.pendingMessage = pendingMessage;
    }
}
