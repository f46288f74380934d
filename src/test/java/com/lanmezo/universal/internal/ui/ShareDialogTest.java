package com.lanmezo.universal.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    /**
     * Hosts the dialog and records what it was told.
     */
    public static class Host extends AppCompatActivity implements ShareDialog.OnShareDialogListener {
        final List<String> told = new ArrayList<>();

        @Override
        protected void onCreate(final Bundle savedInstanceState) {
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onShareDialogCancelled() {
            told.add("cancelled");
        }

        @Override
        public void onRequestPicture() {
            told.add("picture");
        }

        @Override
        public void onRequestPhoto() {
            told.add("photo");
        }

        @Override
        public void onRequestVideo() {
            told.add("video");
        }
    }

    @After
    public void tearDown() {
        Rtcc.instance().disconnect();
    }

    /**
     * Shows the dialog twice, the second time once the first is added, and returns the only one.
     */
    private static AlertDialog shown(final Host host) {
        final List<ShareDialog> dialogs = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            ShareDialog.show(host.getFragmentManager());
            ShadowLooper.idleMainLooper();
        }
        for (final Fragment fragment : host.getFragmentManager().getFragments()) {
            if (fragment instanceof ShareDialog) {
                dialogs.add((ShareDialog) fragment);
            }
        }
        assertEquals(1, dialogs.size());
        return (AlertDialog) dialogs.get(0).getDialog();
    }

    @Test
    public void dialogShownOnceFlagsThePromptAndTellsTheHostTheChoice() {
        Rtcc.instance().connect("u1", "U1");
        final Call call = Rtcc.instance().call().create("agent1", null);
        Rtcc.instance().farSide().answer();
        final Host host = Robolectric.buildActivity(Host.class).setup().get();

        final AlertDialog dialog = shown(host);
        assertTrue(call.parameters().extras().getBoolean("SHARE_PROMPT_DISPLAYED"));
        dialog.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertFalse(call.parameters().extras().getBoolean("SHARE_PROMPT_DISPLAYED"));

        shown(host).cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("picture", "cancelled"), host.told);
    }
}
