/*
 * Checks the settings screen, which writes each change straight to the "sp_env" preferences.
 * Changes that affect the server, such as the full-path switch, the export path and the port, also
 * send a local ACTION_RESTART broadcast. A receiver registered in setUp counts these broadcasts,
 * and because the counter is a field, it starts at zero in each test. Invalid input is refused
 * with a toast, and nothing is stored or broadcast.
 */
package com.alrofen.appsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SettingsActivity activity;
    private SharedPreferences preferences;
    private int restarts;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        preferences = activity.getSharedPreferences("sp_env", Context.MODE_PRIVATE);
        // Local broadcasts are delivered through the main looper, so tests idle before reading the
        // count.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                restarts++;
            }
        }, new IntentFilter("example.appsmanager.ACTION_RESTART"));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void switchesSaveAndReportAChange() {
        CheckBox launch = activity.findViewById(R.id.click_to_launch);
        // Click to launch defaults to on.
        assertTrue(launch.isChecked());
        launch.performClick();
        assertFalse(preferences.getBoolean("launch", true));
        // Each switch saves at once and confirms with a toast.
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        ((CheckBox) activity.findViewById(R.id.server_full_path)).performClick();
        assertTrue(preferences.getBoolean("fullpath", false));
        idle();
        // Only the full-path switch sent a restart; the launch switch did not.
        assertEquals(1, restarts);

        activity.onBackPressed();
        // Leaving reports RESULT_OK, which the main list takes as a change.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void savesTheExportPathAndPort() {
        EditText path = activity.findViewById(R.id.export_path);
        String folder = tmp.getRoot() + "/new/AppsManager";
        path.setText(folder);
        // The parent folder "new" does not exist yet, and saving creates the whole path.
        activity.clickSavePath(null);
        assertTrue(new File(folder).isDirectory());
        // The path is stored with a trailing slash added.
        assertEquals(folder + "/", App.exportPath);
        assertEquals(folder + "/", preferences.getString("export_path", null));

        EditText port = activity.findViewById(R.id.server_port);
        // 65535 is the highest valid port, so it is accepted.
        port.setText("65535");
        activity.clickSavePort(null);
        assertEquals(65535, preferences.getInt("port_int", 0));
        idle();
        // One restart came from the path and one from the port.
        assertEquals(2, restarts);
    }

    @Test
    public void rejectsABadPathOrPort() throws Exception {
        EditText path = activity.findViewById(R.id.export_path);
        // An existing plain file is not a usable folder.
        path.setText(tmp.newFile("plain-file").getPath());
        activity.clickSavePath(null);
        assertEquals(activity.getString(R.string.invalid_path), ShadowToast.getTextOfLatestToast());

        EditText port = activity.findViewById(R.id.server_port);
        // 65536 is one past the port range and "port" is not a number, and both get the same
        // error.
        for (String bad : new String[]{"65536", "port"}) {
            port.setText(bad);
            activity.clickSavePort(null);
            assertEquals(activity.getString(R.string.server_port_error), ShadowToast.getTextOfLatestToast());
        }
        // Nothing invalid reached the preferences.
        assertFalse(preferences.contains("port_int"));
        assertFalse(preferences.contains("export_path"));
        idle();
        assertEquals(0, restarts);
    }

    @Test
    public void defaultsRestoreEverySetting() {
        ((CheckBox) activity.findViewById(R.id.show_version)).setChecked(false);
        ((CheckBox) activity.findViewById(R.id.auto_server)).setChecked(true);
        ((EditText) activity.findViewById(R.id.server_port)).setText("9000");
        // Defaults are written even over unsaved edits on the screen: version on, auto server off,
        // port 8864 and the standard storage folder.
        activity.clickDefault(null);
        assertTrue(preferences.getBoolean("version", false));
        assertFalse(preferences.getBoolean("auto", true));
        assertEquals(8864, preferences.getInt("port_int", 0));
        assertEquals(StoragePaths.storageDir, preferences.getString("export_path", null));
    }
}
