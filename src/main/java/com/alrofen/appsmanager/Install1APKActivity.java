/*
 * Handles an incoming APK URI. On Android 6 and later it first obtains WRITE_EXTERNAL_STORAGE at
 * runtime, then passes the intent's data URI to IntentHelper.installApk and finishes. A missing
 * URI or a failed install shows a toast, and a denied permission shows a toast and finishes
 * without trying.
 */
package com.alrofen.appsmanager;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class Install1APKActivity extends AppCompatActivity {

    private void checkPermissionAndOpen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWriteSDPerm = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Any value other than PERMISSION_GRANTED requests the permission. The answer
            // arrives in onRequestPermissionsResult with request code 100.
            if (hasWriteSDPerm != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }else {
                openApkFile();
            }
        }else {
            openApkFile();
        }
    }

    /**
     * Finishes in every branch, so the activity never stays on screen after a single attempt.
     */
    private void openApkFile() {
        Uri data =  getIntent().getData();
        if (data == null) {
            Toast.makeText(this, "Nice Try :)", Toast.LENGTH_SHORT).show();
        } else {
            boolean success = IntentHelper.installApk(this, data);
            if (!success) {
                Toast.makeText(this, R.string.toast_file_not_exists, Toast.LENGTH_SHORT).show();
            }
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Results for any other request code are ignored.
        if (requestCode == 100) {
            // An empty results array, which a cancelled request produces, counts as a denial.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                openApkFile();
            } else {
                Toast.makeText(this, R.string.app_no_permission, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPermissionAndOpen();
    }
}
