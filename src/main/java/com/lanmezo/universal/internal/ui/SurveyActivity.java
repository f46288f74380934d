/*
 * Shows a prompt to open a survey that comes from a configuration and is passed in as a parcelable
 * intent extra. start() skips surveys that are missing or invalid and launches the activity in a
 * new task. An immediate survey is opened during onCreate. Otherwise a non-cancelable dialog is
 * shown in onStart and dismissed in onStop, and its positive button opens the survey. Opening
 * prefers a Custom Tabs browser package and falls back to a plain ACTION_VIEW intent, and the
 * activity finishes afterwards in both cases.
 */
package com.lanmezo.universal.internal.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.model.Survey;
import com.lanmezo.universal.internal.util.CustomTabsHelper;
import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Trace;

/**
 * Activity prompting the user to open a survey
 */
public class SurveyActivity extends AppCompatActivity {
    /* Intent extra key */
    private static final String EXTRA_SURVEY = "extra.survey";
    /**
     * Built lazily in displayAlertDialog and set back to null once dismissed, so the next onStart
     * builds a new one.
     */
    private AlertDialog dialog;
    private Survey survey;

    /**
     * Start a survey activity
     *
     * @param context a {@linkplain Context} instance
     * @param configuration the {@linkplain Configuration}
     */
    public static void start(Context context, Configuration configuration) {
        // A missing or invalid survey starts nothing; a valid one is updated before it is put into
        // the intent, so the extra carries the updated state.
        Survey survey = configuration.survey();
        if (survey == null || !survey.isValid()) {
            return;
        }
        survey.update(context, configuration);
        context.startActivity(createIntent(context, survey));
    }

    /**
     * Create a surveyActivity intent
     *
     * @param context the source context
     * @return a {@linkplain Intent} to start an {@link SurveyActivity}
     */
    private static Intent createIntent(Context context, Survey survey) {
        final Intent intent = new Intent(context, SurveyActivity.class);
        // NEW_TASK lets a non-activity context, such as the application context, start this
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_SURVEY, survey);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(null);
        // Without the extra there is nothing to show, so the activity finishes at once.
        this.survey = getIntent().getParcelableExtra(EXTRA_SURVEY);
        if (survey == null) {
            finish();
            return;
        }
        // After an immediate redirect the activity is finishing, so the isFinishing check in
        // displayAlertDialog keeps onStart from showing the dialog.
        if (this.survey.immediate) {
            redirectToSurveyAndFinish();
        }
    }

    /**
     * Redirect to the specified link and finish this activity.
     */
    private void redirectToSurveyAndFinish() {
        Uri uri = this.survey.uri(this);
        Trace.i(String.format("Survey redirection: %s", uri));
        // The Custom Tabs package is looked up only when hasIcsMr1 is true; otherwise pkg stays
        // null and the plain view intent is used.
        final String pkg = Util.hasIcsMr1() ? CustomTabsHelper.getPackageNameToUse(this) : null;
        // Use default android handler if custom tabs browser is not available
        if (pkg == null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Trace.e(e);
            }
        } else {
            final android.support.customtabs.CustomTabsIntent customTabsIntent = new android.support.customtabs.CustomTabsIntent.Builder()
                    .setShowTitle(true)
                    .enableUrlBarHiding()
                    .setToolbarColor(android.support.v4.content.ContextCompat.getColor(this, R.color.universal_colorPrimary))
                    .setStartAnimations(this, android.R.anim.fade_in, android.R.anim.fade_out)
                    .build();
            // Pins the intent to the chosen browser package.
            customTabsIntent.intent.setPackage(pkg);
            try {
                customTabsIntent.launchUrl(this, uri);
            } catch (ActivityNotFoundException e) {
                Trace.e(e);
            }
        }
        // Finishes whether or not a handler for the link was found.
        finish();
    }

    /**
     * Display the alert dialog
     */
    private void displayAlertDialog() {
        if (isFinishing()) {
            return;
        }
        if (dialog == null) {
            dialog = new AlertDialog.Builder(this)
                    .setMessage(this.survey.title)
                    .setPositiveButton(this.survey.button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            redirectToSurveyAndFinish();
                        }
                    })
                    .setNegativeButton(R.string.universal_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .create();
        }
        // Showing only when not already visible keeps repeated onStart calls from showing it
        // twice.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Dismiss the alert dialog
     */
    private void dismissAlertDialog() {
        // Only a showing dialog is dismissed and dropped.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        displayAlertDialog();
    }

    @Override
    protected void onStop() {
        // Dismissing before super.onStop keeps the dialog from outliving the activity's visible
        // state.
        dismissAlertDialog();
        super.onStop();
    }
}
