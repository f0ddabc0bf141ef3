/*
 * Drives the APK install screen through Robolectric with a view intent that carries the APK MIME
 * type, then checks what the screen starts and whether it finishes. Without the storage
 * permission, it first asks for it with request code 100 and acts only on the answer. With the
 * permission, it hands a file or content URI straight to the installer. A denied or cancelled
 * request, or an APK file that does not exist, ends the screen without starting the installer.
 */
package com.alrofen.appsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Install1APKActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Install1APKActivity open(File apk) {
        return open(Uri.fromFile(apk));
    }

    /**
     * setup() runs create, start and resume, so whatever the activity does on launch, such as a
     * permission request or a started installer, has already happened when this returns.
     */
    private Install1APKActivity open(Uri apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(apk, "application/vnd.android.package-archive");
        return Robolectric.buildActivity(Install1APKActivity.class, intent).setup().get();
    }

    @Test
    public void asksForStorageThenHandsTheApkToTheInstaller() throws Exception {
        File apk = tmp.newFile("Notes_2.1.apk");
        Install1APKActivity activity = open(apk);
        // Storage is not granted in this test, so the activity asks for it before doing anything
        // else.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // Granting answers the pending request, and only then is the installer started, with a
        // file URI that ends in the APK's name.
        activity.onRequestPermissionsResult(100, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getDataString().endsWith("/Notes_2.1.apk"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anApkSharedByTheAppsOwnProviderGoesToTheInstaller() throws Exception {
        // Creates the manifest's providers so that the content URI built below belongs to a live
        // provider.
        Start.createProviders();
        // The permission is granted beforehand, so no request is made and the installer starts
        // during launch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri apk = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.alrofen.appsmanager",
                tmp.newFile("Notes_2.1.apk"));
        assertEquals("content", apk.getScheme());
        Install1APKActivity activity = open(apk);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The content URI is passed on exactly as it came, not turned into a file path.
        assertEquals(apk, install.getData());
    }

    @Test
    public void deniedPermissionOrAMissingFileInstallsNothing() {
        // In each case below the APK is only named and never created.
        Install1APKActivity denied = open(new File(tmp.getRoot(), "Notes_2.1.apk"));
        denied.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(denied.getString(R.string.app_no_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(denied.isFinishing());
        // A cancelled request answers with no results at all.
        Install1APKActivity cancelled = open(new File(tmp.getRoot(), "Notes_2.1.apk"));
        // The next started activity is the permission request itself; answering it with
        // RESULT_CANCELED and no data must still end the screen.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Started intents are queued for the whole application, so the earlier permission requests
        // are dropped to keep them from being read as the missing-file case's.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Install1APKActivity missing = open(new File(tmp.getRoot(), "Notes_2.1.apk"));
        // With the permission held, the file is checked next, and a missing file starts nothing.
        assertNull(shadowOf(missing).getNextStartedActivity());
        assertEquals(missing.getString(R.string.toast_file_not_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(missing.isFinishing());
    }
}
