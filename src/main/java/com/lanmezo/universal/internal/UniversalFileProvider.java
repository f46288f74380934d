package com.lanmezo.universal.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.Keep;
import android.support.v4.content.FileProvider;

import java.util.List;

/**
 * FileProvider used during media requests: since the activities targeted by an
 * {@link android.content.Intent} are not known in advance, read and write permissions
 * are granted dynamically, on-the-fly.
 */
@Keep
public class UniversalFileProvider extends FileProvider {

    /**
     * Returns the package name plus a fixed suffix, e.g. "com.example.app" gives
     * "com.example.app.universalfileprovider".
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".universalfileprovider";
    }

    /**
     * Grant read write permissions on-the-fly for an uri, for a set of targeted activities.
     */
    public static void grantReadWritePermission(Context ctx, Intent intent, Uri uri) {
        // MATCH_DEFAULT_ONLY limits the grant to activities that accept CATEGORY_DEFAULT. If
        // nothing matches, no package gets a grant.
        List<ResolveInfo> activities = ctx.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        for(ResolveInfo activity : activities) {
            String packageName = activity.activityInfo.packageName;
            // Grants are per package, not per activity, and last until revoked.
            ctx.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * Revoke read write permission which has been previously granted, for an uri. 
     */
    public static void revokeReadWritePermission(Context ctx, Uri uri) {
        // A null uri is ignored, so callers may revoke without checking.
        if(null != uri) {
            ctx.revokeUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
}
