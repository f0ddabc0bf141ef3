/*
 * Reports whether any package in blockedPackages is installed, by asking PackageManager for each
 * name and treating NameNotFoundException as not installed.
 */
package com.alrofen.appsmanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class BreventDetector {
    private static final String[] blockedPackages = {"me.sampledev.brevent"};

    public static boolean isBreventInstalled(Context context) {
        PackageManager pm = context.getPackageManager();

        for (String pkgName : blockedPackages) {
            try {
                // Flag 0 requests no extra metadata; the first installed match returns true at
                // once.
                ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
                if (info != null) {
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return false;
    }
}
