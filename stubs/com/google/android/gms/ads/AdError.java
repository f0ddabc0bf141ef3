// Stand-in for the Google Mobile Ads SDK: no ad network is reachable here.
package com.google.android.gms.ads;

public class AdError {
    // AdRequest.ERROR_CODE_NETWORK_ERROR of the real SDK
    public static final int NETWORK_ERROR = 2;
    private final String message;

    public AdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
