/*
 * Loads an app's code, data and cache sizes into its AppInfo and signals completion through a
 * Handler created in init. init picks the source by API level: StorageStatsManager on API 26 and
 * above, otherwise a hidden PackageManager method found by reflection, passing a user id on API 17
 * to 25. sizeState on AppInfo keeps a load from starting again while one runs or after one ended,
 * and failures also set sizeState 2 and call back. init must run before either loader, since both
 * use its static fields.
 */
package com.alrofen.appsmanager;

import android.annotation.SuppressLint;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Handler;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.util.Log;

import java.lang.reflect.Method;

public class PackageSizes {
    private static PackageManager packageManager;
    private static Method sizeMethod;
    private static Handler handler;
    private static int userId;
    private static StorageStatsManager storageStatsManager;

    interface SizeCallback {
        void onComplete();
    }

    /**
     * The system calls this binder stub back on a binder thread, so the results are written to
     * AppInfo there and onComplete is posted to handler.
     */
    private static class SizeStatsObserver extends IPackageStatsObserver.Stub {
        SizeCallback callback;
        AppInfo appInfo;

        SizeStatsObserver(SizeCallback callback, AppInfo appInfo) {
            this.callback = callback;
            this.appInfo = appInfo;
        }

        @Override
        public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
            // totalSize is the raw byte sum, while the three per-kind fields hold formatted
            // strings.
            appInfo.totalSize = pStats.codeSize + pStats.dataSize + pStats.cacheSize;
            appInfo.codeSize = AppUtils.formatSize(pStats.codeSize);
            appInfo.dataSize = AppUtils.formatSize(pStats.dataSize);
            appInfo.cacheSize = AppUtils.formatSize(pStats.cacheSize);
            appInfo.sizeState = 2;
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete();
                        }
                    });
        }
    }

    // size state 1: loading, 2: finished (successfully or not)
    public static void loadSizeLegacy(final AppInfo appInfo, final SizeCallback callback){
        // A state of 1 or 2 means a load is running or has ended: the callback runs at once so the
        // caller draws whatever values exist, and no second request is made.
        if(appInfo.sizeState >= 1){
            callback.onComplete();
            return;
        }
        appInfo.sizeState = 1;
        // sizeMethod is null when reflection failed in init and also on API 26 and above, where
        // init looks up no method, so the load ends at once with no sizes.
        if (sizeMethod == null) {
            appInfo.sizeState = 2;
            callback.onComplete();
        } else {
            try {
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    // The methods looked up for API 17 and above take a user id and the older one
                    // does not, so the arguments must match the signature init reflected.
                    sizeMethod.invoke(packageManager, appInfo.packageName, PackageSizes.userId, new SizeStatsObserver(callback, appInfo));
                } else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){
                    sizeMethod.invoke(packageManager, appInfo.packageName, PackageSizes.userId, new SizeStatsObserver(callback, appInfo));
                } else {
                    sizeMethod.invoke(packageManager, appInfo.packageName, new SizeStatsObserver(callback, appInfo));
                }
            } catch (Exception e) {
                e.printStackTrace();
                appInfo.sizeState = 2;
                callback.onComplete();
            }
        }
    }

    public static void loadSizeStats(final AppInfo appInfo, final SizeCallback callback){
        // Without a StorageStatsManager, including when init ran below API 26, the load ends at
        // once and sets no sizes.
        if(PackageSizes.storageStatsManager == null) {
            appInfo.sizeState = 2;
            callback.onComplete();
            return;
        }
        if(appInfo.sizeState >= 1){
            callback.onComplete();
            return;
        }
        appInfo.sizeState = 1;
        // The query runs on a new thread against the default storage volume for the current user;
        // success and failure both post onComplete to handler.
        new Thread(){
            @Override
            public void run() {
                try {
                    StorageStats stats = storageStatsManager.queryStatsForPackage(StorageManager.UUID_DEFAULT, appInfo.packageName,
                            android.os.Process.myUserHandle());
                    // App bytes stand for the code size here, matching codeSize from the legacy
                    // path.
                    appInfo.totalSize = stats.getAppBytes() + stats.getDataBytes() + stats.getCacheBytes();
                    appInfo.codeSize = AppUtils.formatSize(stats.getAppBytes());
                    appInfo.dataSize = AppUtils.formatSize(stats.getDataBytes());
                    appInfo.cacheSize = AppUtils.formatSize(stats.getCacheBytes());
                    appInfo.sizeState = 2;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    appInfo.sizeState = 2;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete();
                        }
                    });
                }
            }
        }.start();
    }

    @SuppressLint("PrivateApi")
    public static void init(Context context){
        packageManager = context.getPackageManager();
        // new Handler() binds to the looper of the thread calling init, so calling init on the
        // main thread makes every onComplete run there.
        handler = new Handler();
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                Log.d("Alrofen", "Android O, Use storageStatsManager");
                storageStatsManager = (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
            } else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.M){
                Method method = UserHandle.class.getDeclaredMethod("myUserId");
                userId = (int) method.invoke(packageManager);
                sizeMethod = packageManager.getClass().getDeclaredMethod("getPackageSizeInfoAsUser",
                        String.class, int.class, IPackageStatsObserver.class);
            } else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){
                Method method = UserHandle.class.getDeclaredMethod("myUserId");
                userId = (int) method.invoke(packageManager);
                sizeMethod = packageManager.getClass().getDeclaredMethod("getPackageSizeInfo",String.class, int.class,IPackageStatsObserver.class);
            }else {
                sizeMethod = packageManager.getClass().getDeclaredMethod("getPackageSizeInfo",
                        String.class, IPackageStatsObserver.class);
            }

        } catch (Exception e) {
            // After any reflection failure sizeMethod is cleared, which makes every later legacy
            // load end at once without sizes.
            sizeMethod = null;
            e.printStackTrace();
        }
    }
}
