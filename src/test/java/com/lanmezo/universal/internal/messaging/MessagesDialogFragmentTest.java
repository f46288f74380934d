/*
 * Opens the chat dialog from the call screen's local button bar and checks sending, receiving,
 * copying, drafts and case reporting through Messaging. setUp opens a guest call screen whose
 * reference sets buttons to 14 and asks for chat content to be reported. open and close go through
 * the fragment manager, and executePendingTransactions makes the dialog exist or vanish before the
 * next line. messaging() always reads the current engine call, so after a new call it returns that
 * call's conversation.
 */
package com.lanmezo.universal.internal.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmezo.universal.R;
import com.lanmezo.universal.agent.MockApi;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.ui.CallScreen;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import net.midanex.sdk.Rtcc;

@RunWith(RobolectricTestRunner.class)
public class MessagesDialogFragmentTest {

    @Rule
    public final MockApi api = new MockApi();

    private final Rtcc rtcc = Rtcc.instance();
    private CallActivity host;

    /**
     * The call screen of a guest session, with the MESSAGES button, chat content reported.
     */
    @Before
    public void setUp() throws Exception {
        host = CallScreen.openWith(api, "{\"reference\":{\"buttons\":\"14\",\"reportChatContent\":true}}", CallScreen.LINK).get();
    }

    private Dialog open() {
        ((ViewGroup) host.findViewById(R.id.universal_call_local_bar)).getChildAt(0).performClick();
        host.getFragmentManager().executePendingTransactions();
        return ((DialogFragment) host.getFragmentManager().findFragmentByTag("MessagesDialogFragment")).getDialog();
    }

    private void close() {
        ((DialogFragment) host.getFragmentManager().findFragmentByTag("MessagesDialogFragment")).dismiss();
        host.getFragmentManager().executePendingTransactions();
    }

    private static EditText input(final Dialog dialog) {
        return (EditText) dialog.findViewById(R.id.universal_messages_input);
    }

    private static TextView item(final Dialog dialog, final int position) {
        // The list binds its rows in posted work; findViewHolderForAdapterPosition returns null
        // for a row that has not been laid out, so the looper is idled first.
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView list = (RecyclerView) dialog.findViewById(R.id.universal_messages_recyclerview);
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String listed(final Dialog dialog, final int position) {
        return item(dialog, position).getText().toString();
    }

    private Messaging messaging() {
        return Messaging.from(rtcc, rtcc.call().get());
    }

    @Test
    public void typedMessageGoesOutOnTheDataChannelAndAnIncomingOneShowsReadAndCopies() {
        final Dialog dialog = open();
        input(dialog).setText("Hello");
        dialog.findViewById(R.id.universal_messages_send).performClick();
        final List<byte[]> sent = rtcc.farSide().inBand();
        // An outgoing chat is RTCCMSGCHAT followed by JSON holding the text under msg and the
        // local uid under from.
        assertEquals("RTCCMSGCHAT{\"msg\":\"Hello\",\"from\":\"_agent1_s1\"}", new String(sent.get(sent.size() - 1)));
        // After sending, the input is cleared and the send button is disabled again, as it is for
        // empty input.
        assertEquals("", input(dialog).getText().toString());
        assertFalse(dialog.findViewById(R.id.universal_messages_send).isEnabled());
        assertEquals("Hello", listed(dialog, 0));

        rtcc.farSide().deliverInBand("RTCCMSGCHAT{\"msg\":\"Hi\",\"from\":\"agent1\"}".getBytes());
        assertEquals("Hi", listed(dialog, 1));
        // A message that arrives while the dialog is open is already marked read when its
        // UniversalMessageReceivedEvent is posted, and the conversation then holds both the sent
        // and the received message.
        final Message.Incoming received = api.events(UniversalMessageReceivedEvent.class).get(0).message();
        assertEquals("agent1", received.uid());
        assertTrue(received.isRead());
        assertEquals(2, messaging().get().size());

        // A long click on a received row copies its text to the clipboard and shows a confirmation
        // toast.
        assertTrue(item(dialog, 1).performLongClick());
        final ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(host.getString(R.string.universal_messages_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyInputCannotBeSent() {
        final Dialog dialog = open();
        // With empty input, neither the disabled button nor the keyboard's send action adds
        // anything to the conversation.
        assertFalse(dialog.findViewById(R.id.universal_messages_send).isEnabled());
        dialog.findViewById(R.id.universal_messages_send).performClick();
        input(dialog).onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(messaging().get().isEmpty());
    }

    @Test
    public void draftIsRestoredOnReopeningAndAnEmptyOneIsDropped() {
        input(open()).setText("Half");
        close();
        assertEquals("Half", messaging().getPendingMessage());
        final EditText restored = input(open());
        assertEquals("Half", restored.getText().toString());
        // The restored draft puts the cursor after its last character, here index 4 for the four
        // letters of Half.
        assertEquals(4, restored.getSelectionStart());

        restored.setText("");
        close();
        // Closing with an empty input clears the pending draft instead of storing an empty string.
        assertNull(messaging().getPendingMessage());
        assertEquals("", input(open()).getText().toString());
    }

    @Test
    public void conversationIsKeptUntilTheNextCall() {
        messaging().send("One");
        messaging().setPending("Two");
        assertEquals("One", listed(open(), 0));
        close();

        // Ending the call and creating a new one starts an empty conversation with no draft, so
        // messages and drafts last only as long as their call.
        rtcc.farSide().endCall();
        rtcc.connect("u1", "Me");
        rtcc.call().create("agent1", null);
        assertTrue(messaging().get().isEmpty());
        assertNull(messaging().getPendingMessage());
        rtcc.disconnect();
    }

    @Test
    public void unreadableChatIsDropped() {
        // Text that is not JSON, and JSON without a msg field, are dropped without being stored or
        // announced.
        messaging().receive("Hi");
        messaging().receive("{\"from\":\"agent1\"}");
        assertTrue(messaging().get().isEmpty());
        assertTrue(api.events(UniversalMessageReceivedEvent.class).isEmpty());
    }

    @Test
    public void sentMessageIsReportedToTheSessionsCaseReport() throws Exception {
        assertTrue(messaging().send("Hello").isSuccess());
        String report;
        // Case report updates arrive in order, so earlier ones are skipped until the one that
        // records message_sent.
        do {
            report = api.take("PATCH external/case-reports/c9").getBody().readUtf8();
        } while (!report.contains("message_sent"));
        assertTrue(report, report.contains("\"content\":\"Hello\""));
    }
}
