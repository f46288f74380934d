/*
 * Checks that Shortcut.add and Shortcut.remove each send one broadcast with the launcher's install
 * and uninstall shortcut actions, in call order. Both broadcasts must carry the target intent, the
 * name and the icon resource as the standard shortcut extras, plus a "duplicate" extra set to
 * false. Robolectric records the broadcasts on the application instead of delivering them.
 */
package com.lanmezo.universal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class ShortcutTest {

    @Test
    public void addAndRemoveBroadcastTheLauncherActionsWithTheShortcutExtras() {
        final Application application = RuntimeEnvironment.getApplication();
        final Intent target = new Intent("open.session");
        final Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(application, android.R.drawable.sym_def_app_icon);

        Shortcut.add(application, target, icon, "Support");
        // remove takes the name before the icon, unlike add.
        Shortcut.remove(application, target, "Support", icon);

        final List<Intent> sent = shadowOf(application).getBroadcastIntents();
        assertEquals(2, sent.size());
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
        assertEquals("com.android.launcher.action.UNINSTALL_SHORTCUT", sent.get(1).getAction());
        for (final Intent shortcut : sent) {
            assertEquals("open.session", ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getAction());
            assertEquals("Support", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
            assertEquals(icon.resourceName, ((Intent.ShortcutIconResource) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)).resourceName);
            // Because the default is true, this check also fails when the extra is missing.
            assertFalse(shortcut.getBooleanExtra("duplicate", true));
        }
    }
}
