/*
 * Shows a waiting screen while the Universal SDK is initializing or connecting, and closes itself
 * once the SDK is idle or active, a call report or configuration error arrives, or it was reopened
 * from recents. While started it is registered for SDK events: queue events from the Rtcc ACD
 * module and Universal agent-request events redraw the title, message and spinner, and consent
 * requests open a blocking dialog. finishAndIgnoreRtcc marks an exit the activity chose itself, so
 * that onStop does not stop the SDK. If the user closes the screen while the SDK is still
 * starting, onStop calls Universal.stop() unless the keyguard is up.
 */
package com.lanmezo.universal.ui;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.transition.TransitionManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.consent.ConsentRequestEvent;
import com.lanmezo.universal.event.UniversalAgentRequestEvent;
import com.lanmezo.universal.event.UniversalCallReportEvent;
import com.lanmezo.universal.event.UniversalConfigurationErrorEvent;
import com.lanmezo.universal.event.UniversalStatusEvent;
import com.lanmezo.universal.internal.service.UniversalService;
import com.lanmezo.universal.model.AgentRequest;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Trace;
import com.lanmezo.universal.util.Util;

import net.midanex.sdk.AcdModule;
import net.midanex.sdk.Event;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;

public class UniversalLoadingActivity extends AppCompatActivity {
    private KeyguardManager keyguardManager;
    private TextView title, message;
    private View progress;
    private IndeterminateDrawable indeterminateDrawable;
    private AlertDialog consentDialog;
    /**
     * Set only by finishAndIgnoreRtcc(), never cleared; tells onStop that the exit was chosen here
     * and the SDK must be left running.
     */
    private boolean finishAndIgnoreRtcc;

    /* Overridden methods */

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Trace.d("UniversalLoadingActivity.onCreate() UniversalSdk is " + Universal.status());
        setFinishOnTouchOutside(false);

        // A task restored from recents would show a stale waiting screen, so it closes at once
        // without touching the SDK.
        if (Util.isLaunchedFromRecents(this)) {
            finishAndIgnoreRtcc();
            return;
        }

        // Returning here leaves the views and keyguardManager null, but the flag set on this path
        // makes onStop return before it reads keyguardManager.
        if (finishIfUniversalIsNotLoading()) {
            return;
        }

        setContentView(R.layout.universal_activity_loading);
        indeterminateDrawable = new IndeterminateDrawable.Builder(this)
                .color(android.support.v4.content.ContextCompat.getColor(this, R.color.universal_colorLoadingProgress))
                .build();

        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        title = (TextView) findViewById(R.id.universal_loading_title);
        message = (TextView) findViewById(R.id.universal_loading_message);
        progress = findViewById(R.id.universal_loading_progress);

        // The spinner drawable can only be attached when the layout's progress view is an
        // ImageView; with any other view the drawable is still started and stopped but never
        // shown.
        if (progress instanceof ImageView) {
            ((ImageView) progress).setImageDrawable(indeterminateDrawable);
        }
        updateUi();
    }

    /**
     * Returns true, after starting the finish, when there is nothing left to wait for; any other
     * status keeps the screen.
     */
    private boolean finishIfUniversalIsNotLoading() {
        if (Universal.is(Universal.Status.IDLE) || Universal.is(Universal.Status.ACTIVE)) {
            finishAndIgnoreRtcc();
            return true;
        }

        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers before the status check so events are received for the whole started period;
        // onStop always unregisters, even after an early return here.
        Universal.register(this);

        if (finishIfUniversalIsNotLoading()) {
            return;
        }

        updateUi();
        // Runs on every start so a consent still pending from before a stop is shown again.
        checkForConsent();
    }

    @Override
    protected void onStop() {
        Universal.unregister(this);
        super.onStop();

        // Only a real, user-driven close goes on: rotation, moving to the background and
        // self-chosen exits all return here.
        if (finishAndIgnoreRtcc || isChangingConfigurations() || !isFinishing()) {
            return;
        }

        dismissConsentDialog();

        switch (Universal.status()) {
            case INITIALIZING:
            case CONNECTING:
                // When the lock screen blocks input the close is not treated as a cancel, and the
                // SDK keeps running until the user acts.
                if (keyguardManager.inKeyguardRestrictedInputMode()) {
                    Trace.d("Keyguard is active, wait for user action");
                } else {
                    Universal.stop();
                }
            default:
                break;
        }
    }

    /* RTCC/UNIVERSAL event */

    @Event
    public void onStatusEvent(UniversalStatusEvent event) {
        switch (event.status()) {
            case IDLE:
                // An IDLE status closes the screen only when there is no agent request or it is
                // still pending; a request with a final status such as SERVICE_CLOSED stays
                // visible so its result can be read.
                final AgentRequest request = UniversalService.getAgentRequest();
                if (request == null || request.isPending()) {
                    finishAndIgnoreRtcc();
                }
                break;

            case ACTIVE:
                finishAndIgnoreRtcc();
                break;
        }
    }

    @Event
    public void onUniversalConsentRequestEvent(ConsentRequestEvent event) {
        showConsentDialog(event.consent());
    }

    /* Consent */

    private void checkForConsent() {
        final Configuration configuration = UniversalService.getConfiguration();
        if (configuration == null) {
            dismissConsentDialog();
            return;
        }

        final Consent consent = configuration.consent();
        // The consent is only offered while the SDK is still INITIALIZING; in any other state, or
        // with no configuration, an open dialog is closed.
        if (consent != null && consent.isPending() && Universal.is(Universal.Status.INITIALIZING)) {
            showConsentDialog(consent);
        } else {
            dismissConsentDialog();
        }
    }

    private void showConsentDialog(final Consent consent) {
        // Closes any earlier dialog first, so at most one consent dialog exists and the field
        // always points at the one on screen.
        dismissConsentDialog();
        consentDialog = new AlertDialog.Builder(this)
                .setIcon(Util.getUniversalDrawableIcon(this))
                .setTitle(consent.title())
                .setMessage(consent.message())
                .setPositiveButton(consent.positiveButton(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        consent.accept();
                    }
                })
                .setNegativeButton(consent.negativeButton(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        consent.refuse();
                    }
                })
                .setNeutralButton(consent.termsLabel(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Handled by the listener set after show(), so the dialog stays open
                    }
                })
                .setCancelable(false)
                .create();

        consentDialog.show();

        // getButton gives null until show() has run. Replacing the Button's own click listener
        // skips the dialog's automatic dismiss, so the user can open the terms and come back to
        // the same dialog.
        final Button termsButton = consentDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (termsButton != null) {
            termsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final String termsUrl = consent.termsUrl();
                    final Uri termsUri;
                    if (termsUrl != null) {
                        termsUri = Uri.parse(termsUrl);
                    } else {
                        termsUri = null;
                    }
                    if (termsUri != null) {
                        final Intent termsIntent = new Intent(Intent.ACTION_VIEW, termsUri);
                        // The terms are only opened when some activity can handle the URL; with no
                        // browser, or a null URL, the click does nothing.
                        if (getPackageManager().queryIntentActivities(termsIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                            startActivityForResult(termsIntent, 0);
                        }
                    }
                }
            });
        }
    }

    private void dismissConsentDialog() {
        if (consentDialog != null) {
            consentDialog.dismiss();
            consentDialog = null;
        }
    }

	/* RTCC internal ACD event */

    @Event
    public void onAcdQueueEvent(AcdQueueEvent event) {
        updateUiAsIndexedAcd(event.request());
    }

    @Event
    public void onAcdReadyEvent(AcdReadyEvent event) {
        updateUiAsIndexedAcd(event.request());
    }

	/* Universal internal ACD event */

    @Event
    public void onUniversalAgentRequestEvent(UniversalAgentRequestEvent event) {
        updateUiAsEstimatedAcd(event.request());
    }

	/* Update UI */

    private void updateUi() {
        // An indexed position from the Rtcc ACD module wins over the Universal estimate; with
        // neither, only the spinner is shown.
        final AcdModule.Request request = Rtcc.instance().acd().get();
        if (request != null) {
            updateUiAsIndexedAcd(request);
            return;
        }

        final AgentRequest agentRequest = UniversalService.getAgentRequest();
        if (agentRequest != null) {
            updateUiAsEstimatedAcd(agentRequest);
            return;
        }

        updateUiAsUndefined();
    }

    private void updateUiAsUndefined() {
        TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.universal_loading_root));
        indeterminateDrawable.start();
        setVisibility(progress, View.VISIBLE);

        setText(title, null);
        setVisibility(title, View.GONE);

        setText(message, null);
        setVisibility(message, View.GONE);
    }

    private void updateUiAsIndexedAcd(final AcdModule.Request request) {
        TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.universal_loading_root));
        indeterminateDrawable.start();
        setVisibility(progress, View.VISIBLE);

        // A cancelled request keeps the spinner but hides the title and message.
        final boolean visible = !request.isCancelled();

        setText(title, R.string.universal_acd_title);
        setVisibility(title, visible ? View.VISIBLE : View.GONE);

        // Ready requests get the ready text; otherwise index and length are passed as format
        // arguments, so index 2 and length 5 fill the queue template with 2 and 5.
        setText(message, visible ?
                request.isReady() ? safeGetString(R.string.universal_acd_message_ready)
                        : safeGetString(R.string.universal_acd_message_queue,
                        request.index(), request.length()) : null);
        setVisibility(message, !visible ? View.GONE : View.VISIBLE);
    }

    private void updateUiAsEstimatedAcd(final AgentRequest request) {
        TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.universal_loading_root));

        setText(title, R.string.universal_acd_title);
        switch (request.status()) {
            case ATTENDEE_REQUEST:
            case WAITING_TIME:
                // formatElapsedTime reads the estimate as seconds, so 125 is shown as "02:05".
                setText(message, safeGetString(R.string.universal_acd_message_estimated_wait_time, DateUtils.formatElapsedTime(request.estimatedTime())));
                indeterminateDrawable.start();
                setVisibility(progress, View.VISIBLE);
                break;
            case SERVICE_CLOSED:
            case SERVICE_UNAVAILABLE:
            case AGENT_UNAVAILABLE:
                // Closed or unavailable services stop the spinner and clear the message, leaving
                // only the title as the final state.
                indeterminateDrawable.stop();
                setVisibility(progress, View.GONE);
                setText(message, null);
                break;
            default:
                setText(message, null);
                indeterminateDrawable.start();
                setVisibility(progress, View.VISIBLE);
                break;
        }
        setVisibility(title, View.VISIBLE);
        setVisibility(message, View.VISIBLE);
    }

	/* Hide UI event */

    @Event
    public void onCallReportEvent(UniversalCallReportEvent event) {
        finishAndIgnoreRtcc();
    }

    @Event
    public void onUniversalConfigurationErrorEvent(UniversalConfigurationErrorEvent event) {
        finishAndIgnoreRtcc();
    }

    private void finishAndIgnoreRtcc() {
        finishAndIgnoreRtcc = true;
        dismissConsentDialog();
        finish();
    }

    @Override
    public void finish() {
        // Called both by the activity's own paths and by the system; the guard keeps
        // super.finish() to a single call, while the fade transition is applied on every call.
        if (!isFinishing()) {
            super.finish();
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void setText(final TextView textview, final int resId, final Object... args) {
        setText(textview, safeGetString(resId, args));
    }

    private void setText(final TextView textview, final int resId) {
        setText(textview, safeGetString(resId));
    }

    private static void setText(final TextView textview, final CharSequence text) {
        if (textview != null) {
            textview.setText(text);
        }
    }

    /**
     * Any failure, such as a missing resource, gives null, and setText(null) then clears the view
     * instead of crashing the screen.
     */
    private CharSequence safeGetString(final int resId) {
        try {
            return getText(resId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A format mismatch between the string and args is also caught here and gives null.
     */
    private String safeGetString(final int resId, final Object... args) {
        try {
            return getString(resId, args);
        } catch (Exception e) {
            return null;
        }
    }

    private static void setVisibility(final View view, final int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
}
