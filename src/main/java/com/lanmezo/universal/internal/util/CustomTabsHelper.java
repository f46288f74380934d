/*
 * Picks the installed browser package to open Custom Tabs in. It asks the PackageManager for the
 * activities that handle a web link. It keeps those whose package also answers the Custom Tabs
 * connection intent. Among them it prefers the system's default handler.
 */
package com.lanmezo.universal.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.customtabs.CustomTabsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds a browser that can show Custom Tabs: one whose package also declares the Custom Tabs
 * service.
 */
public final class CustomTabsHelper {

    private CustomTabsHelper() {
    }

    /**
     * The default browser when it offers Custom Tabs, else the first browser that does, else
     * null.
     */
    public static String getPackageNameToUse(final Context context) {
        final PackageManager packageManager = context.getPackageManager();
        // Any http address would serve; it only makes the query match activities that open web
        // pages.
        final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));

        final ResolveInfo defaultHandler = packageManager.resolveActivity(viewIntent, 0);
        // When no default browser is chosen, resolveActivity can return the system chooser, whose
        // package handles no Custom Tabs and so never matches below.
        final String defaultPackage = defaultHandler == null || defaultHandler.activityInfo == null
                ? null : defaultHandler.activityInfo.packageName;

        final List<String> packages = new ArrayList<>();
        for (final ResolveInfo info : packageManager.queryIntentActivities(viewIntent, 0)) {
            // A fresh intent for each candidate, bound to its package, so resolveService tests
            // only that browser.
            final Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                packages.add(info.activityInfo.packageName);
            }
        }

        if (packages.isEmpty()) {
            return null;
        }
        // packages keeps the query's order, so without a usable default the first matching browser
        // listed wins; a null defaultPackage is never contained.
        return packages.contains(defaultPackage) ? defaultPackage : packages.get(0);
    }
}
