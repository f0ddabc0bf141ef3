package com.alrofen.appsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sp_env", Activity.MODE_PRIVATE);
    }

    private static List<String> logs(String tag, String start) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    @After
    public void tearDown() {
        PurchaseChecker.adFree = false;
    }

    @Test
    public void startReadsTheExportPathAndStartsTheAds() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertEquals(StoragePaths.storageDir, App.exportPath);
        assertEquals(1, logs("App", "onInitializationComplete:").size());

        settings().edit().putString("export_path", "/sdcard/Backups/").commit();
        app.onCreate();
        assertEquals("/sdcard/Backups/", App.exportPath);
    }

    @Test
    public void bannersAreRequestedUnlessAdFreeOrOnPort1987() {
        ExportedActivity exported = Robolectric.buildActivity(ExportedActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("onAdFailedToLoad:2"), logs("Alrofen", "onAd"));
        assertEquals(View.GONE, exported.findViewById(R.id.adView).getVisibility());

        settings().edit().putInt("port_int", 1987).commit();
        Robolectric.buildActivity(ServerActivity.class).setup();
        Robolectric.buildActivity(ExportedActivity.class).setup();
        settings().edit().putInt("port_int", 8864).commit();
        PurchaseChecker.adFree = true;
        Robolectric.buildActivity(ServerActivity.class).setup();
        Robolectric.buildActivity(ExportedActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, logs("Alrofen", "onAd").size());
        assertTrue(logs("AppsManager", "onAd").isEmpty());
    }

    @Test
    // A sandbox of its own is a new process: no earlier test's App observes the process lifecycle.
    @Config(instrumentedPackages = "androidx.lifecycle")
    public void anAppOpenAdIsRequestedWhenTheAppComesToTheForeground() throws Exception {
        Start.createProviders();
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onAppOpenAdFailedToLoad:No ad network"), logs("AppOpenManager", "onAppOpenAd"));

        // Back in the foreground on port 1987: no request.
        settings().edit().putInt("port_int", 1987).commit();
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logs("AppOpenManager", "onAppOpenAd").size());
        assertEquals(List.of("Skip openAD 1987"), logs("AppOpenManager", "Skip"));
    }
}
