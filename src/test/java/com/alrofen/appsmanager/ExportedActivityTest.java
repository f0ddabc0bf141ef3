package com.alrofen.appsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ExportedActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ExportedActivity activity;
    private ListView list;
    private File older;
    private File newer;

    @Before
    public void setUp() throws Exception {
        App.exportPath = tmp.newFolder("AppsManager").getPath() + "/";
        // The resource package the build makes is an APK with this app's manifest.
        File apk = new File("target/resources.ap_");
        older = Files.copy(apk.toPath(), new File(App.exportPath, "Apps Manager_1.0.apk").toPath()).toFile();
        older.setLastModified(1_600_000_000_000L);
        newer = new File(App.exportPath, "notes.apk");
        Files.writeString(newer.toPath(), "not an APK");
        activity = Robolectric.buildActivity(ExportedActivity.class).setup().get();
        list = activity.findViewById(R.id.list_view);
        MainActivityTest.idle(500);
        shadowOf(list).populateItems();
    }

    private String text(int position, int id) {
        TextView view = list.getChildAt(position).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private RoboMenuItem contextItem(int id, int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    @Test
    public void listsTheExportFolderNewestFirstWithApkDetails() throws Exception {
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("notes.apk", text(0, R.id.file));
        assertEquals(null, text(0, R.id.app_name));
        // An archive that can't be read gets the default icon in place of the placeholder.
        MainActivityTest.idle(500);
        ImageView icon = list.getChildAt(0).findViewById(R.id.icon);
        assertNotEquals(R.mipmap.ic_launcher, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals("Apps Manager_1.0.apk", text(1, R.id.file));
        assertEquals("Apps Manager", text(1, R.id.app_name));
        assertEquals("com.alrofen.appsmanager", text(1, R.id.package_name));
        assertEquals("Version: 1 (1.0)", text(1, R.id.version));
        assertEquals("Target SDK: 29", text(1, R.id.target_sdk_version));
        assertEquals("Size: " + AppUtils.formatSize(older.length()), text(1, R.id.app_size));
        assertEquals(DateFormatter.formatDateTime(1_600_000_000_000L), text(1, R.id.time));
    }

    @Test
    public void installsOnTapOrFromTheMenuAndShares() {
        MainActivityTest.touch(list, 1, 0);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.alrofen.appsmanager/root" + Uri.encode(older.getPath(), "/"),
                install.getDataString());

        assertTrue(activity.onContextItemSelected(contextItem(R.id.menu_install, 1)));
        assertEquals(install.getData(), shadowOf(activity).getNextStartedActivity().getData());

        assertTrue(activity.onContextItemSelected(contextItem(R.id.menu_share, 1)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(install.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deletesAfterConfirmation() {
        View delete = list.getChildAt(1).findViewById(R.id.delete_btn);
        delete.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(older.exists());

        delete.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(older.exists());
        assertEquals(1, list.getAdapter().getCount());
    }
}
