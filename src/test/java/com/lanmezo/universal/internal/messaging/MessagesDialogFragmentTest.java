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
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.MockApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

@RunWith(RobolectricTestRunner.class)
public class MessagesDialogFragmentTest {

    /**
     * Stands in for the call screen as the dialog's host.
     */
    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            setTheme(R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }
    }

    @Rule
    public final MockApi api = new MockApi();

    private final Rtcc rtcc = Rtcc.instance();
    private Host host;

    /**
     * The dialog's host up during an ACTIVE call between u1 and agent1.
     */
    @Before
    public void setUp() {
        rtcc.connect("u1", "Me");
        rtcc.call().create("agent1", null);
        rtcc.farSide().answer();
        host = Robolectric.buildActivity(Host.class).setup().get();
    }

    @After
    public void tearDown() {
        rtcc.disconnect();
    }

    private Dialog open() {
        MessagesDialogFragment.show(host.getFragmentManager());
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
        assertEquals("RTCCMSGCHAT{\"msg\":\"Hello\",\"from\":\"u1\"}", new String(rtcc.farSide().inBand().get(0)));
        assertEquals("", input(dialog).getText().toString());
        assertFalse(dialog.findViewById(R.id.universal_messages_send).isEnabled());
        assertEquals("Hello", listed(dialog, 0));

        // What the call screen passes on for an in-band RTCCMSGCHAT command.
        messaging().receive("{\"msg\":\"Hi\",\"from\":\"agent1\"}");
        assertEquals("Hi", listed(dialog, 1));
        final Message.Incoming received = api.events(UniversalMessageReceivedEvent.class).get(0).message();
        assertEquals("agent1", received.uid());
        assertTrue(received.isRead());
        assertEquals(2, messaging().get().size());

        assertTrue(item(dialog, 1).performLongClick());
        final ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(host.getString(R.string.universal_messages_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyInputCannotBeSent() {
        final Dialog dialog = open();
        assertFalse(dialog.findViewById(R.id.universal_messages_send).isEnabled());
        dialog.findViewById(R.id.universal_messages_send).performClick();
        input(dialog).onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(rtcc.farSide().inBand().isEmpty());
        assertTrue(messaging().get().isEmpty());
    }

    @Test
    public void draftIsRestoredOnReopeningAndAnEmptyOneIsDropped() {
        input(open()).setText("Half");
        close();
        assertEquals("Half", messaging().getPendingMessage());
        final EditText restored = input(open());
        assertEquals("Half", restored.getText().toString());
        assertEquals(4, restored.getSelectionStart());

        restored.setText("");
        close();
        assertNull(messaging().getPendingMessage());
        assertEquals("", input(open()).getText().toString());
    }

    @Test
    public void conversationIsKeptUntilTheNextCall() {
        messaging().send("One");
        messaging().setPending("Two");
        assertEquals("One", listed(open(), 0));
        close();

        rtcc.farSide().endCall();
        rtcc.call().create("agent1", null);
        assertTrue(messaging().get().isEmpty());
        assertNull(messaging().getPendingMessage());
    }

    @Test
    public void unreadableChatIsDropped() {
        messaging().receive("Hi");
        messaging().receive("{\"from\":\"agent1\"}");
        assertTrue(messaging().get().isEmpty());
        assertTrue(api.events(UniversalMessageReceivedEvent.class).isEmpty());
    }

    @Test
    public void sentMessageIsReportedToTheSessionsCaseReport() throws Exception {
        rtcc.disconnect();
        api.answer("GET attendee/references/REF1", 200, "{\"reference\":{\"reportChatContent\":true}}");
        api.answer("POST external/case-reports", 201, "{\"caseReport\":{\"id\":\"c9\"}}");
        api.answer("PATCH external/case-reports/c9", 204, "");
        Universal.start("https://x.lanmezo.com/ppr/?lanmezo=REF1&role=guest&uid=agent1");
        api.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rtcc.farSide().answer();
            }
        });

        assertTrue(messaging().send("Hello").isSuccess());
        String report;
        do {
            report = api.take("PATCH external/case-reports/c9").getBody().readUtf8();
        } while (!report.contains("message_sent"));
        assertTrue(report, report.contains("\"content\":\"Hello\""));
    }
}
