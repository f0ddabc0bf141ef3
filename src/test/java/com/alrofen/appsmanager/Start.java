/*
 * Supplies the sample device that the other tests share, plus the start command described below.
 * installSample writes an APK file of a chosen length, registers a package pointing at it with the
 * shadow package manager, and gives it storage stats derived from that length. installSamples adds
 * Notes, Camera as a system app, and Weather. createProviders instantiates the manifest's
 * providers. start launches the launcher activity, waits for background loading, then draws the
 * window to a PNG and prints the laid-out rows.
 */
package com.alrofen.appsmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

/**
 * The start command (see README): runs the app under Robolectric from the manifest's launcher
 * intent, with sample packages installed on the device first, writes a screenshot of the main
 * screen to target/main-screen.png and prints the rows the list shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {

    /** Installs a package on the device, its APK a file of the given length. */
    static PackageInfo installSample(String label, String packageName, int versionCode, String versionName,
                                     int apkLength, boolean system) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getFilesDir(), packageName + ".apk");
        // setLength gives the file its size without writing data, so the shown APK size and the
        // exported copy both match apkLength.
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            file.setLength(apkLength);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = versionName;
        info.versionCode = versionCode;
        // The install time grows with the APK length, ordering the samples Weather, then Notes,
        // then Camera, which the time sort relies on.
        info.firstInstallTime = 1_700_000_000_000L + apkLength;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.minSdkVersion = 21;
        info.applicationInfo.targetSdkVersion = 33;
        // A system app gets no delete button in the list.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(app.getPackageManager()).installPackage(info);
        StorageStats stats = new StorageStats();
        stats.codeBytes = apkLength;
        // For Notes's 1_234_567 bytes this gives code 1_234_567, data 617_283 and cache 154_320,
        // with integer division dropping the remainders.
        stats.dataBytes = apkLength / 2;
        stats.cacheBytes = apkLength / 8;
        shadowOf(app.getSystemService(StorageStatsManager.class))
                .addStorageStats(StorageManager.UUID_DEFAULT, packageName, Process.myUserHandle(), stats);
        return info;
    }

    static void installSamples() throws Exception {
        installSample("Notes", "com.example.notes", 21, "2.1", 1_234_567, false);
        installSample("Camera", "com.example.camera", 100, "10.0", 5_432_100, true);
        installSample("Weather", "com.example.weather", 142, "1.4.2", 321_000, false);
    }

    /** Creates each provider that the manifest declares, as the system does at process start. */
    @SuppressWarnings("unchecked")
    static void createProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // GET_PROVIDERS fills in the providers, and GET_META_DATA also fills in each provider's
        // meta-data.
        PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA);
        for (ProviderInfo info : pkg.providers) {
            // Building from the manifest's ProviderInfo gives each provider its declared
            // authority.
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
        }
    }

    @Test
    public void start() throws Exception {
        // Robolectric's log goes to standard output, so the app's log lines appear next to the
        // printed rows.
        ShadowLog.stream = System.out;
        installSamples();
        createProviders();
        Application app = RuntimeEnvironment.getApplication();
        // The launcher activity is found from the manifest, the way the home screen would find it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Icons and sizes load on their own threads and post back to the main thread.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the window's laid-out size, which the w411dp-h891dp qualifiers set.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
        ListView list = activity.findViewById(R.id.list_view);
        // Only rows the list has laid out are children, so rows below the screen are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            StringBuilder line = new StringBuilder();
            for (int id : new int[]{R.id.app_name, R.id.package_name, R.id.version, R.id.apk_size}) {
                // Every field is followed by " | ", the last one included.
                line.append(((TextView) row.findViewById(id)).getText()).append(" | ");
            }
            System.out.println(line);
        }
    }
}
