/*
 * Exercises the main app list against the three sample packages that Start installs before each
 * test, plus the app itself. Tests launch the activity and read rows either through the adapter or
 * through the laid-out child views. They act through menu clicks, real touch events, settings
 * preferences and results handed back from started activities. Icons, sizes and filtering finish
 * on other threads and post back, so tests interleave short sleeps with draining the main looper
 * before they check anything. Each test gets a fresh temporary export folder.
 */
package com.alrofen.appsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ListView list;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Start.installSamples();
        // StoragePaths is resolved once per class loader, so each test gets a folder of its own.
        App.exportPath = tmp.getRoot() + "/AppsManager/";
    }

    /**
     * Keeps the activity and its list in fields that the helpers below read; calling it again, as
     * the scan test does, replaces both.
     */
    private void start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        list = activity.findViewById(R.id.list_view);
    }

    /**
     * Names come in adapter order, so this shows sort and filter results even for rows that are
     * not laid out.
     */
    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((AppInfo) list.getAdapter().getItem(i)).name);
        }
        return names;
    }

    /**
     * populateItems makes the list create child views for its items; a name with no such view
     * fails the test instead of returning null.
     */
    private View row(String name) {
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.app_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(name + " is not shown");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Real sleeps let background threads make progress, and each idle runs whatever they posted;
     * idle(500) is ten rounds of 50 ms plus a final drain.
     */
    static void idle(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Scrolls to the row at this position, then a finger on it through the list: down, held, up. */
    static void touch(ListView list, int position, long holdMillis) {
        // setSelection brings the row into view, and 100 ms of looper time lets the list lay it
        // out before its child is looked up.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Children are counted from the first visible row, so the adapter position is offset by
        // it.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The clock advances by the hold between down and up; a 1000 ms hold passes the platform's
        // long-press timeout, while 0 gives a plain tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // A tap's click is posted rather than run on the up event, so more looper time follows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private void clickRow(String name) {
        touch(list, shownNames().indexOf(name), 0);
    }

    private void longPressRow(String name) {
        touch(list, shownNames().indexOf(name), 1000);
    }

    private void setting(String key, boolean value) {
        // commit writes synchronously, so the activity sees the value on its next read.
        activity.getSharedPreferences("sp_env", Activity.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    @Test
    public void listsInstalledAppsWithTheirDetailsAndSizes() throws Exception {
        // A null intent launches the activity as the launcher would, with no extras.
        start(null);
        // The first order is ascending by label, and the app itself appears as Apps Manager.
        assertEquals(List.of("Apps Manager", "Camera", "Notes", "Weather"), shownNames());
        // The first lookup creates the row, which starts loading its icon and sizes; after the
        // idle, the second lookup sees them filled in.
        row("Notes");
        idle(500);
        View notes = row("Notes");
        AppInfo notesInfo = (AppInfo) list.getAdapter().getItem(shownNames().indexOf("Notes"));
        assertEquals(notesInfo.icon.get(),
                ((BitmapDrawable) ((ImageView) notes.findViewById(R.id.icon)).getDrawable()).getBitmap());
        assertEquals("com.example.notes", text(notes, R.id.package_name));
        assertEquals("Version: 21 (2.1)", text(notes, R.id.version));
        assertEquals("Min SDK: 21", text(notes, R.id.min_sdk_version));
        assertEquals("Target SDK: 33", text(notes, R.id.target_sdk_version));
        // Notes's APK and code size are 1_234_567 bytes, and 1_234_567 / 1024 / 1024 = 1.177,
        // shown as 1.18 MB. Its data is half that, 617_283 bytes, and 617_283 / 1024 = 602.82 KB.
        assertEquals("APK: 1.18 MB", text(notes, R.id.apk_size));
        assertEquals("Code: 1.18 MB", text(notes, R.id.code_size));
        assertEquals("Data: 602.82 KB", text(notes, R.id.data_size));
        // Start sets each sample's first install time to a fixed base plus its APK length.
        assertEquals(DateFormatter.formatDateTime(1_700_000_000_000L + 1_234_567), text(notes, R.id.time));
        // Its own sizes can't be read here: no size lines.
        assertEquals(View.GONE, row("Apps Manager").findViewById(R.id.code_size).getVisibility());

        // "version" off hides the version and SDK lines once the settings screen reports a change.
        setting("version", false);
        // The settings screen is started for a result, and handing back RESULT_OK is what makes
        // the list apply the new settings.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        assertEquals(View.GONE, row("Notes").findViewById(R.id.version).getVisibility());
        assertEquals(View.GONE, row("Notes").findViewById(R.id.target_sdk_version).getVisibility());
    }

    @Test
    public void sortsByNameSizeOrTimeEitherWay() {
        start(null);
        shadowOf(activity).clickMenuItem(R.id.action_sort_name);
        // The list starts ascending by name, so the first name click reverses it.
        assertEquals(List.of("Weather", "Notes", "Camera", "Apps Manager"), shownNames());
        shadowOf(activity).clickMenuItem(R.id.action_sort_size);
        // By size, Camera's 5_432_100 bytes come first and Weather's 321_000 last; a second click
        // reverses that order.
        assertEquals("Camera", shownNames().get(0));
        assertEquals("Weather", shownNames().get(3));
        shadowOf(activity).clickMenuItem(R.id.action_sort_size);
        assertEquals("Weather", shownNames().get(0));
        shadowOf(activity).clickMenuItem(R.id.action_sort_time);
        // Install times grow with APK length, so newest first gives Camera, Notes, Weather. The
        // app's own install time is not set by the samples, so only the first three are checked.
        assertEquals(List.of("Camera", "Notes", "Weather"), shownNames().subList(0, 3));
    }

    @Test
    public void filtersByTypedTextAlsoAfterASort() throws Exception {
        start(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The search item is taken from the toolbar's menu because its SearchView action view is
        // needed to type a query.
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        MenuItem search = bar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("NOTE", false);
        // The query matches Notes regardless of case, and the filtered list is in place after the
        // idle.
        idle(300);
        assertEquals(List.of("Notes"), shownNames());
        shadowOf(activity).clickMenuItem(R.id.action_sort_size);
        idle(300);
        // Re-sorting keeps the current filter.
        assertEquals(List.of("Notes"), shownNames());
        ((SearchView) search.getActionView()).setQuery("", false);
        idle(300);
        // An empty query shows every app again, in the size order chosen above.
        assertEquals(List.of("Camera", "Notes", "Apps Manager", "Weather"), shownNames());
    }

    @Test
    public void exportsTheSelectedAppsIntoTheExportFolder() throws Exception {
        // The storage permission is granted up front, so the export writes straight away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(null);
        // A long press enters selection mode with Notes selected, so the following tap adds
        // Weather rather than opening it.
        longPressRow("Notes");
        clickRow("Weather");
        assertTrue(((AppListAdapter) list.getAdapter()).isSelectionMode());

        shadowOf(activity).clickMenuItem(R.id.action_export);

        // Each exported file has its sample's APK length and is named from the label and version
        // name.
        assertEquals(1_234_567, new File(App.exportPath, "Notes_2.1.apk").length());
        assertEquals(321_000, new File(App.exportPath, "Weather_1.4.2.apk").length());
        // Only the selected apps are exported.
        assertEquals(2, new File(App.exportPath).list().length);
        assertEquals("APKs exported: 2", ShadowToast.getTextOfLatestToast());
        // Finishing the export leaves selection mode.
        assertFalse(((AppListAdapter) list.getAdapter()).isSelectionMode());

        shadowOf(activity).clickMenuItem(R.id.action_exported);
        Intent exported = shadowOf(activity).getNextStartedActivity();
        // The exported screen is built from the intent the menu item started, and after its own
        // loading it lists the folder's two APKs.
        ListView exportedList = Robolectric.buildActivity(ExportedActivity.class, exported).setup().get()
                .findViewById(R.id.list_view);
        idle(500);
        assertEquals(2, exportedList.getAdapter().getCount());
    }

    @Test
    public void exportWithoutStoragePermissionOpensTheAppSettings() {
        // No storage permission is granted in this test.
        start(null);
        longPressRow("Notes");
        shadowOf(activity).clickMenuItem(R.id.action_export);
        assertEquals(activity.getString(R.string.no_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        // The export stops before creating the folder.
        assertFalse(new File(App.exportPath).exists());
        // Back leaves selection mode.
        activity.onBackPressed();
        assertFalse(((AppListAdapter) list.getAdapter()).isSelectionMode());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void opensAnAppItsDetailsOrItsUninstaller() {
        ComponentName notesMain = new ComponentName("com.example.notes", "com.example.notes.Main");
        // Registering a launcher activity for Notes gives the package a launch intent, which a tap
        // on its row then starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(notesMain);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(notesMain, filter);
        start(null);

        clickRow("Notes");
        assertEquals(notesMain, shadowOf(activity).getNextStartedActivity().getComponent());

        // With launch off, a tap opens the package's system details page instead.
        setting("launch", false);
        clickRow("Notes");
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.notes", details.getDataString());

        // The info button opens the details page whatever the launch setting is.
        row("Weather").findViewById(R.id.info_btn).performClick();
        assertEquals("package:com.example.weather", shadowOf(activity).getNextStartedActivity().getDataString());

        // The delete button asks the system to uninstall the package.
        row("Weather").findViewById(R.id.delete_btn).performClick();
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.weather", uninstall.getDataString());

        // A system app has no delete button.
        assertEquals(View.GONE, row("Camera").findViewById(R.id.delete_btn).getVisibility());
    }

    @Test
    public void scannedAddressOpensInTheBrowser() {
        start(null);
        shadowOf(activity).clickMenuItem(R.id.action_scan);
        String[] camera = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.CAMERA), List.of(camera));
        // Request code 2 is the camera request.
        activity.onRequestPermissionsResult(2, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.app_no_permission), ShadowToast.getTextOfLatestToast());
        // Only the permission request was started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Nothing further was started after the denial.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // This is a fresh activity, and the permission array from the first run is reused for the
        // answer.
        start(null);
        shadowOf(activity).clickMenuItem(R.id.action_scan);
        activity.onRequestPermissionsResult(2, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());

        // The scanner's decoded text comes back in the "text" extra and is opened in the in-app
        // browser under the "url" extra.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("text", "http://127.0.0.1:8864"));

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8864", browser.getStringExtra("url"));
    }

    @Test
    public void startsTheServerWhenAutoIsOn() {
        // The preference is set before launch so that setup reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("sp_env", Activity.MODE_PRIVATE)
                .edit().putBoolean("auto", true).commit();
        start(null);
        // The service start is recorded on the application, not on the activity.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(service);
        assertEquals(ServerService.class.getName(), service.getComponent().getClassName());
    }
}
