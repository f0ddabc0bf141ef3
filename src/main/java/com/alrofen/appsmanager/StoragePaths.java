/*
 * Holds the app's folder path under external storage, built once when the class loads and ending
 * in a slash.
 */
package com.alrofen.appsmanager;

import android.os.Environment;

public class StoragePaths {
    public final static String storageDir;
    static {
        storageDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AppsManager/";
    }
}
