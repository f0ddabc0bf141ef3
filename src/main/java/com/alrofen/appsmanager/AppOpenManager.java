/*
 * Loads a full-screen app-open ad and tries to show it whenever the process comes to the
 * foreground. The constructor registers the instance for activity callbacks, which keep
 * currentActivity on the latest started or resumed activity, and for the process lifecycle, whose
 * ON_START calls showAdIfAvailable. A loaded ad is kept until it is shown or is four hours old.
 * Dismissal clears it and fetches the next one, and a new show within 300 seconds of the last
 * attempt is refused.
 */
package com.alrofen.appsmanager;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

    private final App app;
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private long loadTime  = 0L;
    private static boolean isShowingAd = false;

    /** Whether an ad load is in progress. */
    private boolean isLoadingAd = false;
    /**
     * Milliseconds of the last show attempt; at zero the difference is huge, so the first show
     * always passes the 300-second check.
     */
    private long showTime = 0L;
    private Activity currentActivity;

    public AppOpenManager(App app) {
        this.app = app;
        this.app.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /** Request an ad. */
    private AdRequest createAdRequest(){
        return new AdRequest.Builder().build();
    }

    /** Check if time between update and current time is less than setting.*/
    private boolean isShowTimeWithin(long seconds) {
        // Integer division truncates: 299,999 ms gives 299 seconds, still inside a 300-second
        // limit.
        long dateDifference = System.currentTimeMillis() - this.showTime;
        long numSeconds = dateDifference/1000;
        return numSeconds < seconds;
    }

    private boolean isLoadTimeWithin(long hours) {
        long dateDifference = System.currentTimeMillis() - this.loadTime;
        // Whole hours are truncated: with hours = 4, an ad loaded 3 h 59 min ago gives 3 and
        // counts as fresh, while one loaded exactly 4 h ago gives 4 and does not.
        long numHours = dateDifference/(1000*60*60);
        return numHours < hours;
    }

    /**
     * Starts a load only when no fresh ad is held and none is loading; both load outcomes clear
     * isLoadingAd, so a failed load lets the next call retry.
     */
    public void fetchAd() {
        if (isAdAvailable()){
            Log.d("AppOpenManager", "Skip fetch Ad, isAdAvailable");
            return;
        }
        if (isLoadingAd){
            Log.d("AppOpenManager", "Skip fetch Ad, isLoadingAd");
            return;
        }
        // When ServerService reports port 1987, no ad is loaded.
        if (1987 == ServerService.getServerPort(app)) {
            Log.d("AppOpenManager", "Skip openAD 1987");
            return;
        }
        loadCallback = new AppOpenAd.AppOpenAdLoadCallback(){
            @Override
            public void onAdLoaded(AppOpenAd ad) {
                AppOpenManager.this.appOpenAd = ad;
                loadTime = System.currentTimeMillis();
                Log.d("AppOpenManager", "onAppOpenAdLoaded");
                isLoadingAd = false;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d("AppOpenManager", "onAppOpenAdFailedToLoad:" + loadAdError.getMessage());
                isLoadingAd = false;
            }
        };
        // Set before AppOpenAd.load so a repeated call made while the request is pending returns
        // early.
        isLoadingAd = true;
        AdRequest request = createAdRequest();
        AppOpenAd.load(app, app.getString(R.string.alrofen_open), request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);

    }
    public boolean isAdAvailable() {
        return appOpenAd != null && isLoadTimeWithin(4);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        currentActivity = null;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfAvailable();

        Log.d("AppOpenManager", "onStart");

    }

    public void showAdIfAvailable(){
        // Shows only when no ad is on screen and a fresh one is held, and not within 300 seconds
        // of the last attempt; the else branch fetches so an ad is ready next time.
        if (!isShowingAd && isAdAvailable()) {
            if (isShowTimeWithin(300)) {
                Log.d("AppOpenManager", "Time Limit");
                return;
            }
            Log.d("AppOpenManager", "Will show ad.");
            // Recorded before show, so the 300-second window counts from the attempt even if the
            // ad never appears.
            showTime = System.currentTimeMillis();

            FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Clearing the ad first makes isAdAvailable false, so the fetchAd below is not
                    // skipped.
                    AppOpenManager.this.appOpenAd = null;
                    isShowingAd = false;
                    fetchAd();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    isShowingAd = true;
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {}
            };
            appOpenAd.show(currentActivity, fullScreenContentCallback);

        } else {
            Log.d("AppOpenManager", "Can not show ad.");
            fetchAd();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }
}
