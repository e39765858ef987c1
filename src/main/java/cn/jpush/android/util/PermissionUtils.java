/*
 * Reads the calling app's own package info and returns the permission names its manifest requests.
 * When the package lookup fails, an error is logged and null is returned, so callers must handle
 * null.
 */
package cn.jpush.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

/**
 * Application Permission Utilities.
 */

public final class PermissionUtils {

    /**
     * Get Permissions declored in AndroidManifest.xml
     * @param ctx Context
     * @return String[] for perms
     */
    public static String[] getPermissions(final Context ctx) {
        PackageManager pkgm = ctx.getPackageManager();
        try {
            PackageInfo pkgInfo = pkgm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            // Android leaves this array null when the manifest requests no permissions.
            return pkgInfo.requestedPermissions;
        } catch (NameNotFoundException e) {
            Logger.error();
            return null;
        }
    }
}
