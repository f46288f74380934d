/*
 * Places or removes launcher shortcuts by broadcasting the legacy launcher install and uninstall
 * actions, each carrying the target intent, label and icon resource as standard shortcut extras.
 * Nothing is returned; a launcher that does not handle these broadcasts simply ignores them.
 */
package com.lanmezo.universal.util;

import android.content.Context;
import android.content.Intent;

@Deprecated
public final class Shortcut {
    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";
    private static final String ACTION_UNINSTALL_SHORTCUT = "com.android.launcher.action.UNINSTALL_SHORTCUT";

    private Shortcut() {
    }

    public static void add(final Context context, final Intent intent, final Intent.ShortcutIconResource icon, final String name) {
        context.sendBroadcast(getShortcutIntent(ACTION_INSTALL_SHORTCUT, intent, name, icon));
    }

    /**
     * Takes name before icon, the reverse of add(), although both build the same kind of extras.
     */
    public static void remove(final Context context, final Intent intent, final String name, final Intent.ShortcutIconResource icon) {
        context.sendBroadcast(getShortcutIntent(ACTION_UNINSTALL_SHORTCUT, intent, name, icon));
    }

    private static Intent getShortcutIntent(final String action, final Intent intent, final String name, final Intent.ShortcutIconResource icon) {
        final Intent shortcut = new Intent(action);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        // Always sent as false; nothing else in the code reads this extra.
        shortcut.putExtra("duplicate", false);
        return shortcut;
    }

}
