package com.alrofen.appsmanager;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.lang.ref.SoftReference;

/**
 * One installed app, a row of AppListAdapter. Size texts are filled in by PackageSizes.
 */
public class AppInfo {
    public String name;
    public String packageName;
    public int versionCode;
    public String versionName;
    // -1: unknown
    public int minSdk = -1;
    // 0: unknown
    public int targetSdk;
    // the APK file's length in bytes
    public long size;
    public String apkSize;
    public long firstInstallTime;
    public long totalSize;
    public String codeSize;
    public String dataSize;
    public String cacheSize;
    // size state 0: not loaded, 1: loading, 2: finished
    public int sizeState;
    public boolean selected;
    // a system app, which can't be uninstalled
    public boolean locked;
    public SoftReference<Bitmap> icon;

    public Bitmap loadBitmap(Context context) {
        PackageManager pm = context.getPackageManager();
        Drawable drawable;
        try {
            drawable = pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            drawable = pm.getDefaultActivityIcon();
        }
        Bitmap bitmap = IconRenderer.renderIcon(drawable, context);
        icon = new SoftReference<>(bitmap);
        return bitmap;
    }

    public String formatTime() {
        return DateFormatter.formatDateTime(firstInstallTime);
    }
}
