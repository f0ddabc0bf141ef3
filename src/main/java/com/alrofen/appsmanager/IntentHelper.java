package com.alrofen.appsmanager;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * System screens and viewers. Files go out through the app's FileProvider, whose authority is
 * the package name.
 */
public class IntentHelper {
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    public static void openAppSettings(Context context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the file with the app that handles its type; false when none can.
     */
    public static boolean openFile(Context context, String path) {
        File file = new File(path);
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = "apk".equals(extension) ? APK_TYPE
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Uri uri = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(file)
                : FileProvider.getUriForFile(context, context.getPackageName(), file);
        return view(context, uri, type == null ? "*/*" : type);
    }

    /**
     * Hands the APK to the installer; false when the file does not exist or nothing installs it.
     */
    public static boolean installApk(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try {
                context.getContentResolver().openInputStream(uri).close();
            } catch (Exception e) {
                return false;
            }
            return view(context, uri, APK_TYPE);
        }
        String path = uri.getPath();
        return path != null && new File(path).isFile() && openFile(context, path);
    }

    private static boolean view(Context context, Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
