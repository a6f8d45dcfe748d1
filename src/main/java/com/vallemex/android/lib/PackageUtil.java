/*
 * Queries the PackageManager for this app's version name and for whether other packages are
 * installed. Print support is judged by whether one fixed package is present. Failures are logged
 * and turned into default values instead of exceptions.
 */
package com.vallemex.android.lib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class PackageUtil {
    static String    CNAME = PackageUtil.class.getSimpleName();

    /**
     * Fallback version, returned when there is no context or the lookup of the own package fails.
     */
    static String    v = "1.0.0";

    static String    PRINT_SERVICE_PACKAGE = "com.google.android.apps.cloudprint";

    // static public

    public static String version(Context ctx) {
        String      value = v;

        if (null == ctx) {
            return (value);
        }

        try {
            PackageInfo pinfor =
                ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            value = pinfor.versionName;
        } catch (PackageManager.NameNotFoundException nfe) {
            ZLog.e(ZStackTracer.toString(nfe));
            value = v;
        }

        return (value);
    }

    public static boolean isPackageInstalled(Context ctx, String pkgName) {
        if (ctx == null || TextUtils.isEmpty(pkgName)) {
            return (false);
        }

        boolean     insalled = false;
        PackageManager pm = ctx.getPackageManager();

        try {
            // A missing package throws NameNotFoundException, which the catch logs, leaving the
            // result false. A null context or empty name returns false before any lookup.
            PackageInfo pInfo = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            if (null != pInfo) {
                insalled = true;
            }
        } catch (Exception e) {
            ZLog.e(ZStackTracer.toString(e));
        }

        return (insalled);
    }

    public static boolean isPrintSupport(Context ctx) {

        return (isPackageInstalled(ctx, PRINT_SERVICE_PACKAGE));
    }
}
