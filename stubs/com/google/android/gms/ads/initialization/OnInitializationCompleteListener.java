// Stand-in for the Google Mobile Ads SDK: no ad network is reachable here.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
