package com.lanmezo.universal.internal.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationDialogTest {

    /**
     * A host of the dialog, as the call screen is.
     */
    public static class Host extends AppCompatActivity implements LocationDialog.OnLocationDialogListener {
        final List<Boolean> answers = new ArrayList<>();

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onRequestLocationConfirmation(final boolean confirmed) {
            answers.add(confirmed);
        }
    }

    private static void answer(final Host host, final int button) {
        LocationDialog.show(host.getFragmentManager());
        ShadowLooper.idleMainLooper();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Back presses and outside taps cannot dismiss it without an answer.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bothAnswersReachTheHost() {
        final Host host = Robolectric.buildActivity(Host.class).setup().get();

        answer(host, DialogInterface.BUTTON_POSITIVE);
        answer(host, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(true, false), host.answers);
    }
}
