/*
 * Shows a proposition in a dialog the user cannot cancel and drives it through the server: accept,
 * optionally followed by a drawn signature, or deny. Each button starts a PropositionClient
 * request whose Call is kept in a field, and a non-null field means loading. updateUi derives
 * every view's visibility and enabled state from those fields, proposition.isAccepted and whether
 * a signature has been drawn. The fragment is retained across configuration changes, so in-flight
 * calls and the accepted flag survive. It also listens on the Rtcc bus for PropositionEvent and
 * closes itself when another proposition is created or this one is deleted.
 */
package com.lanmezo.universal.internal.proposition;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;


import com.google.android.gms.common.annotation.KeepName;
import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.service.UniversalService;
import com.lanmezo.universal.internal.ui.BaseDialogFragment;
import com.lanmezo.universal.internal.util.CallParameters;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.ui.IndeterminateDrawable;
import com.lanmezo.universal.util.Truss;

import net.midanex.sdk.Call;
import net.midanex.sdk.Event;
import net.midanex.sdk.Rtcc;

@KeepName
public class PropositionDialogFragment extends BaseDialogFragment implements SignatureView.SignatureListener {

    private static final String TAG = PropositionDialogFragment.class.getSimpleName();
    private static final String ARG_PROPOSITION = "proposition";

    public interface OnPropositionDialogListener {
        void onPropositionDialogShown();
        void onPropositionDialogDismissed();
    }

    private OnPropositionDialogListener listener;

    /**
     * Builds one tag per proposition, so show adds at most one dialog per id; for example, id 42
     * gives PropositionDialogFragment_42. A null proposition falls back to the bare class name.
     */
    private static String createTag(Proposition proposition) {
        return proposition == null ? TAG : TAG + "_" + proposition.id;
    }

    /**
     * The transaction is committed even when a dialog with that tag already exists, in which case
     * it holds no operation. commitAllowingStateLoss lets this run after the host has saved its
     * state.
     */
    public static void show(FragmentManager manager, Proposition proposition) {
        FragmentTransaction transaction = manager.beginTransaction();
        if (manager.findFragmentByTag(createTag(proposition)) == null) {
            PropositionDialogFragment fragment = new PropositionDialogFragment();
            Bundle arguments = new Bundle(1);
            arguments.putParcelable(ARG_PROPOSITION, proposition);
            fragment.setArguments(arguments);
            transaction.add(fragment, createTag(proposition));
        }
        transaction.commitAllowingStateLoss();
    }

    private ImageView progress;
    private TextView title;
    private ImageButton reset;
    private View messageRoot;
    private TextView message;
    private Button accept;
    private Button deny;
    private Button confirm;
    private SignatureView signature;

    private Proposition proposition;
    private retrofit2.Call<?> cancelCall;
    private retrofit2.Call<?> acceptCall;
    private retrofit2.Call<?> signCall;
    private Configuration configuration;

    private View root;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate");
        // Registered here and unregistered in onDestroy. A retained instance skips onCreate and
        // onDestroy on rotation, so the registration spans the whole life of the dialog.
        Rtcc.instance().bus().register(this);
        setRetainInstance(true);
        setStyle(BaseDialogFragment.STYLE_NO_TITLE, R.style.universal_Theme_Dialog_MinWidth);
        // Back presses and outside touches do nothing. The dialog closes only through
        // dismissAllowingStateLoss, called in the checks, callbacks and event handler.
        setCancelable(false);
        proposition = getArguments().getParcelable(ARG_PROPOSITION);
        configuration = UniversalService.getConfiguration();
        // Without a proposition, its template or a configuration, nothing can be shown or sent. A
        // proposition rebuilt from a Parcel has no template and also ends up here.
        if (proposition == null
                || proposition.template == null
                || configuration == null) {
            dismissAllowingStateLoss();
            return;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView");
        // A dialog dismissed in onCreate is only removed later, and shows nothing until then.
        if (proposition == null || proposition.template == null || configuration == null) {
            return null;
        }
        root = inflater.inflate(R.layout.universal_dialog_proposition, container, false);
        initUi(inflater.getContext());
        updateUi();
        return root;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after the framework restores the views' saved state, which happens after
        // onCreateView. Visibility and enabled flags are therefore recomputed from the fields
        // rather than taken from the restored view state.
        updateUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onAttachToContext(Context context) {
        // Only a host that implements the listener gets the shown and dismissed notifications. Any
        // other context leaves listener null.
        if (context instanceof OnPropositionDialogListener) {
            listener = (OnPropositionDialogListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // DialogFragment.onDestroyView dismisses the dialog, and its dismiss message would then
        // remove the fragment. Clearing that message keeps a retained fragment alive across a
        // configuration change.
        if (dialog != null && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Rtcc.instance().bus().unregister(this);
    }

    private void initUi(Context context) {
        progress = (ImageView) root.findViewById(R.id.universal_proposition_progress);
        IndeterminateDrawable progressDrawable = new IndeterminateDrawable.Builder(context)
                .color(ContextCompat.getColor(context, R.color.universal_colorLoadingProgress))
                .build();
        progressDrawable.start();
        progress.setImageDrawable(progressDrawable);

        title = (TextView) root.findViewById(R.id.universal_proposition_title);

        reset = (ImageButton) root.findViewById(R.id.universal_proposition_reset);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only clears the drawing; no request is made.
                signature.clear();
            }
        });

        messageRoot = root.findViewById(R.id.universal_proposition_message_root);

        message = (TextView) root.findViewById(R.id.universal_proposition_message);
        message.setText(buildMessage(context));

        accept = (Button) root.findViewById(R.id.universal_proposition_accept);
        // A null or empty label keeps the button text from the layout.
        if (!TextUtils.isEmpty(proposition.template.button)) {
            accept.setText(proposition.template.button);
        }
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAcceptClicked();
            }
        });

        confirm = (Button) root.findViewById(R.id.universal_proposition_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmClicked();
            }
        });

        deny = (Button) root.findViewById(R.id.universal_proposition_deny);
        deny.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDenyClicked();
            }
        });

        signature = (SignatureView) root.findViewById(R.id.universal_proposition_signature);
        signature.addListener(this);
        signature.setColor(ContextCompat.getColor(context, R.color.universal_colorPropositionSignature));
    }

    /**
     * Writes each field as its own "key: value" line, then a blank line, then the extras in bold
     * and in the extras color. For example, fields (Amount, 10) and extras (Fee, 2) give "Amount:
     * 10", a blank line, then "Fee: 2", with only the last line styled. Null or empty arrays add
     * nothing, and the blank line appears only when both arrays have entries.
     */
    private CharSequence buildMessage(Context context) {
        Truss builder = new Truss();

        boolean hasFields = proposition.fields != null && proposition.fields.length > 0;
        if (hasFields) {
            boolean firstField = true;
            for (Proposition.KeyValuePair pair : proposition.fields) {
                if (!firstField) {
                    builder.append('\n');
                } else {
                    firstField = false;
                }
                builder
                        .append(pair.key)
                        .append(": ")
                        .append(pair.value);
            }
        }

        boolean hasExtras = proposition.extras != null && proposition.extras.length > 0;
        if (hasExtras) {

            if (hasFields) {
                builder.append("\n\n");
            }

            // Both spans are pushed before the extras and popped after them, so each pushSpan must
            // stay paired with a popSpan.
            builder
                    .pushSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.universal_colorPropositionExtras)))
                    .pushSpan(new StyleSpan(Typeface.BOLD));

            boolean firstExtra = true;
            for (Proposition.KeyValuePair pair : proposition.extras) {
                if (!firstExtra) {
                    builder.append('\n');
                } else {
                    firstExtra = false;
                }
                builder
                        .append(pair.key)
                        .append(": ")
                        .append(pair.value);
            }

            builder
                    .popSpan()
                    .popSpan();
        }
        return builder.build();
    }

    /**
     * Assumes initUi has already run, because every view field is dereferenced. Once the
     * proposition is accepted, the title switches to the signature title; before that, the
     * template's title is used.
     */
    private void updateUi() {
        progress.setVisibility(isLoading() ? View.VISIBLE : View.GONE);
        title.setText(proposition.isAccepted ? getText(R.string.universal_proposition_title_signature) : proposition.template.title);
        updatePropositionScreen();
        updateSignatureScreen();
    }

    /**
     * Each callback clears its own field through reset before doing anything else, so loading ends
     * as soon as any outcome arrives.
     */
    private boolean isLoading() {
        return acceptCall != null
                || cancelCall != null
                || signCall != null;
    }

    private boolean isPropositionAccepted() {
        return proposition.isAccepted;
    }

    private void updatePropositionScreen() {
        boolean loading = isLoading();
        boolean accepted = isPropositionAccepted();
        // INVISIBLE keeps the message's space while a request runs. GONE, once the proposition is
        // accepted, gives that space to the signature screen.
        message.setVisibility(accepted ? View.GONE : loading ? View.INVISIBLE : View.VISIBLE);
        messageRoot.setVisibility(accepted ? View.GONE : loading ? View.INVISIBLE : View.VISIBLE);
        // Deny stays enabled on both screens except while a request runs, and
        // updateSignatureScreen sets it to the same value.
        deny.setEnabled(!loading);
        accept.setVisibility(!accepted ? View.VISIBLE : View.GONE);
        accept.setEnabled(!loading && !accepted);
    }

    private void updateSignatureScreen() {
        boolean loading = isLoading();
        boolean accepted = isPropositionAccepted();
        boolean hasSignature = signature.hasSignature();
        // The pad appears only after acceptance. While a request runs it is INVISIBLE, keeping its
        // space, and disabled.
        signature.setVisibility(accepted ? loading ? View.INVISIBLE : View.VISIBLE : View.GONE);
        signature.setEnabled(!loading && accepted);
        deny.setEnabled(!loading);
        confirm.setVisibility(accepted ? View.VISIBLE : View.GONE);
        // Confirm needs a drawn signature: on an empty pad it is visible but disabled.
        confirm.setEnabled(!loading && accepted && hasSignature );
        reset.setVisibility(accepted && hasSignature ? View.VISIBLE : View.INVISIBLE);
        reset.setEnabled(!loading && accepted && hasSignature);
        // Reset is INVISIBLE rather than GONE when there is no signature, so its space is kept.
        // While a request runs it is dimmed to 0.2 alpha.
        reset.setAlpha(!loading && accepted && hasSignature ? 1f : 0.2f);
    }

    private void onDenyClicked() {
        // On success the proposition is marked denied. Success and HTTP errors both remove the
        // pending proposition from the current call and close the dialog. A network failure only
        // clears loading, so the user can try deny or accept again.
        cancelCall = PropositionClient.cancel(configuration, proposition.id, new PropositionClient.CancelCallback() {
            @Override
            public void onCancelSuccess() {
                reset();
                proposition.isDenied = true;
                clearProposition();
                dismissAllowingStateLoss();
            }

            @Override
            public void onCancelError() {
                reset();
                clearProposition();
                dismissAllowingStateLoss();
            }

            @Override
            public void onCancelFailure() {
                reset();
                updateUi();
            }

            private void reset() {
                cancelCall = null;
            }
        });
        // Runs after cancelCall is assigned, so isLoading sees the request, the spinner shows and
        // the buttons are disabled.
        updateUi();
    }

    private void onAcceptClicked() {
        acceptCall = PropositionClient.accept(configuration, proposition.id, new PropositionClient.AcceptCallback() {
            @Override
            public void onAcceptSuccess() {
                reset();
                proposition.isAccepted = true;
                // Without a signature step, acceptance finishes the proposition. With one,
                // updateUi switches to the signature screen because isAccepted is now true.
                if (!proposition.template.signature) {
                    clearProposition();
                    dismissAllowingStateLoss();
                } else {
                    updateUi();
                }
            }

            @Override
            public void onAcceptError() {
                // An HTTP error ends the proposition the same way a success does, so the user
                // cannot retry.
                reset();
                clearProposition();
                dismissAllowingStateLoss();
            }

            @Override
            public void onAcceptFailure() {
                reset();
                updateUi();
            }

            private void reset() {
                acceptCall = null;
            }
        });
        updateUi();
    }

    private void onConfirmClicked() {
        // sign compresses the bitmap to PNG bytes before it returns, so the bitmap can be recycled
        // right after. Success and HTTP errors both finish the proposition, while a network
        // failure keeps the signature screen open for another try.
        Bitmap bitmap = signature.getBitmap();
        signCall = PropositionClient.sign(configuration, proposition.id, bitmap, new PropositionClient.SignCallback() {
            @Override
            public void onSignSuccess() {
                reset();
                clearProposition();
                dismissAllowingStateLoss();
            }

            @Override
            public void onSignError() {
                reset();
                clearProposition();
                dismissAllowingStateLoss();
            }

            @Override
            public void onSignFailure() {
                reset();
                updateUi();
            }

            private void reset() {
                signCall = null;
            }
        });
        bitmap.recycle();
        updateUi();
    }

    @Override
    public void onSignatureClear() {
        updateSignatureScreen();
    }

    @Override
    public void onSignatureDraw() {
        updateSignatureScreen();
    }

    // A newly created proposition replaces this one; deleting this one closes the dialog.
    @Event
    public void onPropositionEvent(PropositionEvent event) {
        Proposition other = event.proposition();
        String selfId = proposition.id;
        String otherId = other.id;
        boolean isSameId = selfId != null && selfId.equals(otherId);
        // If this proposition's id is null, isSameId is always false, so a deletion is never
        // matched and any created event closes the dialog. Events that are accepted or canceled, a
        // created event with the same id and a deletion of a different id are all ignored.
        if (other.is(Proposition.State.CREATED) && !isSameId) {
            cancelApiCalls();
            dismissAllowingStateLoss();
        } else if (other.is(Proposition.State.DELETED) && isSameId) {
            cancelApiCalls();
            dismissAllowingStateLoss();
        }
    }

    private void cancelApiCalls() {
        if (cancelCall != null) {
            cancelCall.cancel();
            cancelCall = null;
        }
        if (acceptCall != null) {
            acceptCall.cancel();
            acceptCall = null;
        }
        if (signCall != null) {
            signCall.cancel();
            signCall = null;
        }
    }

    private void clearProposition() {
        // The pending proposition is kept on the current Rtcc call, so when no call is active
        // there is nothing to remove.
        Call call = Rtcc.instance().call().get();
        if (call != null) {
            CallParameters.removePendingProposition(call);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart and onStop also run when the host goes to the background and comes back, so the
        // listener can hear shown and dismissed more than once for one dialog.
        if (listener != null) {
            listener.onPropositionDialogShown();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (listener != null) {
            listener.onPropositionDialogDismissed();
        }
    }

    private void log(String message) {
        // Logs under the tag Dialog, prefixed with this fragment's toString so that separate
        // instances can be told apart.
        Log.d("Dialog", this + " -> " + message);
    }
}
