// Billing stand-in: no store is reachable here, so the ad-free purchase is never made. Only a
// test's own call may set adFree.
package com.alrofen.appsmanager;

import android.content.Context;

public class PurchaseChecker {
    static boolean adFree = false;

    public static boolean isAdFree(Context context) {
        return adFree;
    }
}
