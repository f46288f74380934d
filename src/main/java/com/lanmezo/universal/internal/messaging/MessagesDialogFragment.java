/*
 * Shows the in-call chat as a dialog with a message list, a text input and a send button. It takes
 * the call's Messaging state, loads the existing messages and any pending draft into the views,
 * and appends entries when the user sends or when received-message events arrive on the Rtcc bus.
 * Bus registration lasts from onCreate to onDestroy. On destroy, any unsent text is stored back as
 * the pending draft so the next dialog can restore it. Long-pressing a message copies its text to
 * the clipboard.
 */
package com.lanmezo.universal.internal.messaging;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.annotation.KeepName;
import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.service.UniversalService;
import com.lanmezo.universal.internal.ui.BaseDialogFragment;
import com.lanmezo.universal.internal.util.Ui;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Util;

import net.midanex.sdk.Event;
import net.midanex.sdk.Rtcc;

@KeepName
public class MessagesDialogFragment extends BaseDialogFragment implements TextWatcher, View.OnFocusChangeListener,
        TextView.OnEditorActionListener, MessagesAdapter.OnMessageClickListener, MessagesAdapter.OnMessageLongClickListener
{
    private final static String FRAGMENT_TAG = "MessagesDialogFragment";
    private final Rtcc rtcc = Rtcc.instance();
    /**
     * Uses the call that is current when the fragment object is constructed, not when the dialog
     * opens.
     */
    private final Messaging messaging = Messaging.from(rtcc, rtcc.call().get());
    private final Configuration configuration = UniversalService.getConfiguration();
    private MessagesAdapter adapter;
    private LinearLayoutManager layoutManager;
    private EditText editText;
    private ImageView send;
    private RecyclerView recyclerView;

    public static void show(FragmentManager fragmentManager)
    {
        // Adds the fragment under a fixed tag only if none is present, so repeated calls never
        // stack two dialogs; commitAllowingStateLoss lets this run after the activity has saved
        // its state.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment messagesFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (messagesFragment == null)
        {
            // Not added yet
            messagesFragment = new MessagesDialogFragment();
            fragmentTransaction.add(messagesFragment, FRAGMENT_TAG);
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    public static boolean isShown(FragmentManager fragmentManager)
    {
        Fragment messagesFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
        if (messagesFragment instanceof MessagesDialogFragment)
        {
            Dialog dialog = ((MessagesDialogFragment)messagesFragment).getDialog();
            if (dialog != null && dialog.isShowing())
            {
                return true;
            }
        }
        return messagesFragment != null && messagesFragment.isResumed();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        rtcc.bus().register(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.universal_messages_dialog_title)
                .setIcon(R.drawable.universal_ic_close_black_24dp)
                .setView(R.layout.universal_dialog_messages)
                .create();
        // Showing first installs the layout given to setView, so the findViewById calls in init
        // can reach its views.
        dialog.show();
        init(dialog);
        return dialog;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        rtcc.bus().unregister(this);
        Editable editable = editText.getText();
        // An empty input stores null and clears the draft; any other text is kept for the next
        // dialog's init.
        messaging.setPending(TextUtils.isEmpty(editable) ? null : editable.toString());
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
    }

    private void init(Dialog dialog)
    {
        // Opens the keyboard with the dialog and resizes the window to fit above it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        View closeButton = dialog.findViewById(android.R.id.icon);
        if (closeButton != null)
        {
            closeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dismiss();
                }
            });
        }

        send = (ImageView)dialog.findViewById(R.id.universal_messages_send);
        send.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendMessage();
            }
        });

        editText = (EditText)dialog.findViewById(R.id.universal_messages_input);
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getResources().getInteger(R.integer.universal_messages_max_input_length))});
        editText.setOnEditorActionListener(this);
        editText.setOnFocusChangeListener(this);
        editText.addTextChangedListener(this);
        editText.requestFocus();

        String pending = messaging.getPendingMessage();
        if (pending != null)
        {
            editText.setText(pending);
            // Moves the cursor to the end of the restored draft so that typing continues it.
            editText.setSelection(editText.getText().length());
        }
        // Called by hand because setting the text listener does not fire it, and the send button
        // must start enabled only when there is text.
        afterTextChanged(editText.getText());

        adapter = new MessagesAdapter();

        layoutManager = new LinearLayoutManager(getActivity());
        // Items fill from the bottom, so a short conversation sits next to the input field.
        layoutManager.setStackFromEnd(true);

        recyclerView = (RecyclerView)dialog.findViewById(R.id.universal_messages_recyclerview);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        RecyclerView.AdapterDataObserver adapterDataObserver = new RecyclerView.AdapterDataObserver()
        {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount)
            {
                super.onItemRangeInserted(positionStart, itemCount);
                // Skips the scroll when nothing is laid out yet, such as for the initial
                // addMessages batch; stackFromEnd already shows the end in that case.
                if (layoutManager.findLastVisibleItemPosition() == RecyclerView.NO_POSITION)
                {
                    // No visible item yet
                    return;
                }
                recyclerView.scrollToPosition(adapter.getItemCount() - 1);
            }
        };

        adapter.registerAdapterDataObserver(adapterDataObserver);

        adapter.setOnMessageClickListener(this);
        adapter.setOnMessageLongClickListener(this);
        // The call's earlier messages go into the empty adapter as a single inserted range.
        adapter.addMessages(messaging.get());
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if (hasFocus)
        {
            // Posting runs the keyboard request in a later pass of the view's message queue rather
            // than inside the focus callback.
            v.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Ui.showSoftKeyboard(v);
                }
            });
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
        // no-op
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // no-op
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Keeps send disabled while the input is empty, which matches the empty check in
        // sendMessage.
        send.setEnabled(!TextUtils.isEmpty(s));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (EditorInfo.IME_ACTION_SEND == actionId)
        {
            sendMessage();
            return true;
        }
        return false;
    }

    @Override
    public boolean onMessageLongClick(Message message, MessagesAdapter.MessageViewHolder messageViewHolder)
    {
        Context applicationContext = getActivity().getApplicationContext();
        Util.copyToClipboard(applicationContext, message.content());
        Toast.makeText(applicationContext, R.string.universal_messages_copied_to_clipboard, Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public void onMessageClick(Message message, MessagesAdapter.MessageViewHolder messageViewHolder)
    {
        // no-op
    }

    private void sendMessage()
    {
        Editable editable = editText.getText();
        if (TextUtils.isEmpty(editable))
        {
            return;
        }
        // Messaging returns the Outgoing message that is then shown; clearing the field afterwards
        // fires afterTextChanged, which disables send.
        Message.Outgoing message = messaging.send(editable.toString());
        adapter.addMessage(message);
        editable.clear();
    }

    @Event
    public void onUniversalMessageReceivedEvent(UniversalMessageReceivedEvent event)
    {
        // Changes the event's message object itself, so every other holder of that object also
        // sees it as read.
        event.message().read(true);
        adapter.addMessage(event.message());
    }
}
