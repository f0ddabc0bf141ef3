/*
 * Sets up process-wide state at application start: the crash handler, then the export path read
 * from private preferences into a static field, then PackageSizes, then ad SDK initialization, and
 * finally an AppOpenManager that registers itself for lifecycle callbacks.
 */
package com.alrofen.appsmanager;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class App extends Application {

    public static String exportPath;

    @Override
    public void onCreate() {
        super.onCreate();
        ErrorActivity.installCrashHandler(this);
        SharedPreferences sharedPreferences = getSharedPreferences("sp_env", MODE_PRIVATE);
        // Falls back to StoragePaths.storageDir when nothing has been saved under "export_path".
        exportPath = sharedPreferences.getString("export_path", StoragePaths.storageDir);
        PackageSizes.init(this);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.d("App", "onInitializationComplete:"+ initializationStatus);
            }
        });
        new AppOpenManager(this);
    }
}
