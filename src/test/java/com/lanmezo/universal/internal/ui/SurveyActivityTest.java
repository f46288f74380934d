/*
 * Tests SurveyActivity under the French locale qualifier, which is why every redirect ends with
 * lang=fr. The start helper launches the activity through SurveyActivity.start with a fixed case
 * id and reference. It then returns the intent recorded on the application's shadow, and the tests
 * hand that intent to a Robolectric activity controller. One test follows the prompted path from
 * dialog to click to browser redirect. The other covers surveys refused before launch, the
 * immediate redirect with no dialog, and an intent without the survey extra.
 */
package com.lanmezo.universal.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.lanmezo.universal.internal.model.Survey;
import com.lanmezo.universal.model.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class SurveyActivityTest {

    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Starts SurveyActivity for the configuration and returns the intent it was started with.
     */
    private Intent start(final Survey survey) {
        // start runs against the application context rather than an activity, so the launched
        // intent must carry FLAG_ACTIVITY_NEW_TASK, as checked at 50.
        SurveyActivity.start(application, new Configuration.Builder()
                .survey(survey)
                .caseId("C42")
                .lanmezo("REF7")
                .build());
        // This is null when start launched nothing, which the refused-survey assertions rely on.
        // Reading the entry also consumes it, so each call sees only its own launch.
        return shadowOf(application).getNextStartedActivity();
    }

    @Test
    public void surveyIsOfferedAfterTheCallAndOpensTheUpdatedUri() {
        final Intent intent = start(new Survey("How did we do?", "Answer", "https://survey.example/s?id=1", false));
        assertEquals(SurveyActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        final Survey extra = intent.getParcelableExtra("extra.survey");
        assertEquals("How did we do?", extra.title);

        // setup runs create, start and resume, so the dialog is already showing when the next line
        // reads the latest dialog.
        final ActivityController<SurveyActivity> controller = Robolectric.buildActivity(SurveyActivity.class, intent).setup();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("How did we do?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("Answer", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog delivers the click through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent redirect = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, redirect.getAction());
        // Worked: the survey URI already has the query ?id=1, so caseId, reference and lang are
        // appended with & in that order. At 78 the URI has no query, so the first parameter is
        // joined with ? instead.
        assertEquals("https://survey.example/s?id=1&caseId=C42&reference=REF7&lang=fr", redirect.getDataString());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void anInvalidSurveyStartsNothingAndAnImmediateOneRedirectsWithoutPrompt() {
        assertNull(start(null));
        assertNull(start(new Survey("Title", "Answer", null, false)));
        assertNull(start(new Survey(null, "Answer", "https://survey.example/s", false)));
        assertNull(start(new Survey("Title", "", "https://survey.example/s", false)));

        final Intent intent = start(new Survey(null, null, "https://survey.example/s", true));
        final ActivityController<SurveyActivity> controller = Robolectric.buildActivity(SurveyActivity.class, intent).setup();
        assertEquals("https://survey.example/s?caseId=C42&reference=REF7&lang=fr",
                shadowOf(controller.get()).getNextStartedActivity().getDataString());
        assertTrue(controller.get().isFinishing());
        // The immediate survey redirects from setup without ever building a dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // Without the survey extra the activity closes at once.
        final SurveyActivity empty = Robolectric.buildActivity(SurveyActivity.class, new Intent(application, SurveyActivity.class)).setup().get();
        assertTrue(empty.isFinishing());
        assertNull(shadowOf(empty).getNextStartedActivity());
    }
}
