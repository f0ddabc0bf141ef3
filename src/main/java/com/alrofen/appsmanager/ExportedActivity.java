/*
 * Lists the regular files in the export directory as a swipe-to-refresh list, newest first, and
 * fills each row in the background with APK metadata such as label, package, version and SDK
 * levels. loadApkList sorts the file names and hands them to ApkListTask, which builds one ApkInfo
 * per file off the UI thread and adds each to ApkAdapter as soon as it is ready. Row icons load
 * separately through IconLoadTask and are cached in soft references on each ApkInfo. Tapping a row
 * opens the file, a long press offers install or share, and the row button deletes the file after
 * confirmation. A banner ad is requested one second after creation.
 */
package com.alrofen.appsmanager;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Comparator;

public class ExportedActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private SwipeRefreshLayout swipeRefresh;
    private PackageManager packageManager;
    private ApkAdapter apkAdapter;
    private TextView pathView;
    private ListView listView;
    private TextView emptyView;
    /**
     * Read from the "server" intent extra; when true, the server menu item closes this screen
     * instead of opening ServerActivity.
     */
    private boolean serverMode;

    /**
     * Only API 23 and later grant this permission at runtime, so older devices always pass; when
     * it is denied, a toast is shown, app settings open and the caller must abort.
     */
    private boolean checkStoragePermission(){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED){
                Toast.makeText(this,R.string.no_permission, Toast.LENGTH_SHORT).show();
                IntentHelper.openAppSettings(this,getPackageName());
                return false;
            }
        }
        return true;
    }
    /**
     * IntentHelper.openFile reports false when the file cannot be opened; that case only gets a
     * toast.
     */
    private void installApk(String apk){
        if(!IntentHelper.openFile(this,apk)){
            Toast.makeText(ExportedActivity.this,R.string.toast_unknown_file,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The ListView shows emptyView only while the adapter is empty, so this text is seen only when
     * no rows were added. The spinner is stopped through post so the change runs on the UI queue.
     */
    private void showEmptyState(){
        emptyView.setText(R.string.empty_here);
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    private void loadAd() {
        final int port=ServerService.getServerPort(this);
        final AdView adView=findViewById(R.id.adView);
        // Hidden until the listener reports a loaded ad. It stays hidden on failure, for port
        // 1987, or when ad-free.
        adView.setVisibility(View.GONE);
        if(port!=1987 && !PurchaseChecker.isAdFree(this)) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.d("Alrofen","onAdFailedToLoad:"+errorCode);
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    Log.d("Alrofen","onAdLoaded");
                    adView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Runs on ApkListTask's background thread. A file gone since listing gets "N/A" as time and a
     * null size, so its size line is hidden. A non-APK file gets only time and size. If
     * getPackageArchiveInfo cannot parse the archive it returns null, leaving names null and
     * versions 0, which getView then hides.
     */
    private ApkInfo buildApkInfo(final String fileName) {
        ApkInfo info = new ApkInfo();

        info.setFileName(fileName);
        // App.exportPath is joined by plain concatenation throughout, so it must end with a path
        // separator.
        File file = new File(App.exportPath + fileName);
        if(file.exists()) {
            info.modifiedTime = DateFormatter.formatDateTime(file.lastModified());
            info.sizeText = AppUtils.formatSize(file.length());
            if(info.isApk) {
                PackageInfo packageInfo = packageManager.getPackageArchiveInfo(App.exportPath + fileName,
                        PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {
                    info.packageInfo = packageInfo;
                    // Pointing both source paths at the archive lets getApplicationLabel and
                    // loadIcon read resources from the uninstalled file.
                    packageInfo.applicationInfo.sourceDir = App.exportPath + fileName;
                    packageInfo.applicationInfo.publicSourceDir = App.exportPath + fileName;

                    info.appName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                    info.packageName = packageInfo.packageName;
                    info.versionCode = packageInfo.versionCode;
                    info.versionName = packageInfo.versionName;
                    // ApplicationInfo.minSdkVersion exists only from API 24; on older devices it
                    // stays 0 and the row hides it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        info.minSdkVersion = packageInfo.applicationInfo.minSdkVersion;
                    }
                    info.targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
                }
            }
        }else {
            info.modifiedTime = "N/A";
        }

        return info;
    }

    /**
     * The view is tagged with this ApkInfo first, so a pending IconLoadTask can tell if the row
     * was reused. A cached bitmap is shown at once; otherwise the launcher icon is shown, and only
     * APK files start an async load.
     */
    private void setIcon(ImageView imageView, ApkInfo apkInfo) {
        imageView.setTag(apkInfo);
        if(apkInfo.iconRef != null) {
            Bitmap bmp = apkInfo.iconRef.get();
            if(bmp != null) {
                imageView.setImageBitmap(bmp);
                return;
            }
        }

        imageView.setImageResource(R.mipmap.ic_launcher);
        if(apkInfo.isApk) {
            // The thread pool lets icon loads run alongside ApkListTask, which uses execute() and
            // so the serial executor.
            new IconLoadTask(imageView, apkInfo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Clears the rows and shows the spinner, then lists regular files only, so subdirectories
     * never appear. File.list returns null when the directory is missing or unreadable, which ends
     * in the empty state; an empty array still runs the task, which finishes at once and shows the
     * same state.
     */
    private void loadApkList() {
        apkAdapter.clear();

        showLoading();

        File dataDir = new File(App.exportPath);
        String[] apkArray = dataDir.list(new FilenameFilter(){
            @Override
            public boolean accept(File directory, String fileName) {
                return new File(directory, fileName).isFile();
            }
        });

        if(apkArray == null) {
            showEmptyState();
        }else {
            // 按文件修改日期降序排列(从新到旧)
            Arrays.sort(apkArray, new Comparator<String>(){
                @Override
                public int compare(String lhs, String rhs) {
                    long t1=new File(App.exportPath+lhs).lastModified();
                    long t2=new File(App.exportPath+rhs).lastModified();
                    if(t1 == t2) {
                        return 0;
                    }else {
                        // Example: lhs modified at 2000 ms and rhs at 1000 ms gives t1 > t2, so -1
                        // places lhs first.
                        return t1 > t2 ? -1 : 1;
                    }
                }

            });
            new ApkListTask().execute(apkArray);
        }
    }

    /**
     * A null value hides the view entirely, so a missing field leaves no blank line in the row.
     */
    private void setTextOrHide(TextView textView, String text) {
        if(text == null) {
            textView.setVisibility(View.GONE);
        }else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
    }

    /**
     * Posted like showEmptyState so the spinner change runs on the UI queue, including when the
     * first load comes from onCreate.
     */
    private void showLoading() {
        emptyView.setText(R.string.loading_apk);
        swipeRefresh.post(new Runnable(){
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });
    }

    /**
     * An empty path or a missing file gets a toast with the path appended. Before API 24 a file
     * Uri is shared directly; from API 24 a content Uri comes from a FileProvider whose authority
     * is this package name, and the read grant lets the receiving app open it.
     */
    public void shareApk(String apkPath) {
        if(TextUtils.isEmpty(apkPath)||!(new File(apkPath).exists())) {
            Toast.makeText(this, getString(R.string.share_failed) + apkPath, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/vnd.android.package-archive");
        
        Uri shareUri;
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            shareUri = Uri.fromFile(new File(apkPath));
        } else {
            String packageName = getPackageName();
            shareUri = FileProvider.getUriForFile(this, packageName, new File(apkPath));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.putExtra(Intent.EXTRA_STREAM, shareUri);
        startActivity(Intent.createChooser(intent, getString(R.string.share_by)));
    }

    /**
     * The position comes from the tag set in getView. The ApkInfo is captured before the dialog,
     * so the delete and the list removal act on that same item. The row is removed only when
     * File.delete succeeds; otherwise the file and row stay and a toast appears.
     */
    public void clickDelete(View view) {
        int position = (Integer)view.getTag();
        final ApkInfo info = apkAdapter.getItem(position);
        if(info != null) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.delete_note)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            boolean deleted=new File(App.exportPath+info.fileName).delete();
                            if(deleted) {
                                apkAdapter.remove(info);
                            }else{
                                Toast.makeText(ExportedActivity.this,R.string.delete_failed,Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    /**
     * The position comes from the long-pressed row of listView, which onCreate registers for
     * context menus. A missing menu info or item returns false after a toast, and unknown ids also
     * return false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info= (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ApkInfo apkInfo=null;
        if(info!=null){
            apkInfo=apkAdapter.getItem(info.position);
        }
        if(apkInfo==null){
            Toast.makeText(ExportedActivity.this,R.string.app_not_selected, Toast.LENGTH_SHORT).show();
            return false;
        }
        int id=item.getItemId();
        switch (id){
            case R.id.menu_install:
                installApk(App.exportPath+apkInfo.fileName);
                return true;
            case R.id.menu_share:
                shareApk(App.exportPath + apkInfo.fileName);
                return true;
            default:
                return false;
        }
    }

    /**
     * The adapter and empty view are attached before any load so rows and the empty text have
     * somewhere to go. The first load is posted to swipeRefresh so it runs after the view is
     * attached and the spinner can show; later loads come from the refresh gesture. The ad request
     * waits 1000 ms.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        serverMode=intent.getBooleanExtra("server",false);

        setContentView(R.layout.activity_exported);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);

        pathView=findViewById(R.id.export_path);
        listView=findViewById(R.id.list_view);
        packageManager=getPackageManager();
        apkAdapter=new ApkAdapter(this);
        listView.setAdapter(apkAdapter);
        listView.setOnItemClickListener(this);
        emptyView=findViewById(R.id.empty_view);
        listView.setEmptyView(emptyView);
        registerForContextMenu(listView);

        swipeRefresh=findViewById(R.id.swipe);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadApkList();
            }
        });
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                loadApkList();
            }
        });
        pathView.setText(App.exportPath);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAd();
            }
        },1000);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater=getMenuInflater();
        // Every long-pressed row gets the same install and share menu.
        inflater.inflate(R.menu.exported_action,menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.exported, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A plain tap opens the file the same way the context menu's install entry does.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ApkInfo apkInfo = apkAdapter.getItem(position);
        installApk(App.exportPath+apkInfo.fileName);
    }

    /**
     * Returns true for every item, including ids it does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_server:
                // Returns to the server screen that opened this one instead of starting another
                // ServerActivity.
                if(serverMode) finish();
                else{
                    if(checkStoragePermission()) {
                        Intent intent=new Intent(ExportedActivity.this,ServerActivity.class);
                        // Marks the new ServerActivity as started from this screen.
                        intent.putExtra("exported",true);
                        startActivity(intent);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * One row's data, built on a background thread by buildApkInfo and read on the UI thread by
     * getView. The icon is held through a SoftReference so the collector may drop bitmaps under
     * memory pressure; getIcon then renders it again.
     */
    private class ApkInfo {
        private String fileName;
        String appName;
        String packageName;
        String modifiedTime;
        PackageInfo packageInfo;
        int versionCode;
        String versionName;
        int minSdkVersion;
        int targetSdkVersion;
        String sizeText;

        boolean isApk;
        SoftReference<Bitmap> iconRef = null;

        /**
         * Catches Error as well, so a failed icon decode, or an archive that could not be parsed,
         * falls back to def_icon; returns null only if that fallback is also missing.
         */
        private Bitmap createIcon(Context context) {
            Drawable icon = null;
            try {
                icon = packageInfo.applicationInfo.loadIcon(packageManager);
            }catch (Exception | Error e) {
                e.printStackTrace();
            }
            if(icon == null) {
                icon = ContextCompat.getDrawable(context, R.mipmap.def_icon);
            }
            if(icon != null) {
                return IconRenderer.renderIcon(icon, context);
            }
            return null;
        }

        /**
         * Called on IconLoadTask's background thread. A still-referenced bitmap is returned;
         * otherwise the icon is rendered and the new result replaces the cache.
         */
        public Bitmap getIcon(Context context) {
            if(iconRef != null) {
                Bitmap bmp = iconRef.get();
                if(bmp != null) {
                    return bmp;
                }
            }

            Bitmap bitmap = createIcon(context);
            iconRef = new SoftReference<>(bitmap);

            return bitmap;
        }

        /**
         * isApk is a case-insensitive suffix test, so "Tool.APK" counts as an APK and
         * "tool.apk.bak" does not; a null name leaves it false.
         */
        public void setFileName(String fileName) {
            this.fileName = fileName;
            this.isApk = false;

            if(fileName != null) {
                isApk = fileName.toLowerCase().endsWith(".apk");
            }
        }
    }

    /**
     * The tag read in the constructor is the ApkInfo that setIcon has just stored. onPostExecute
     * compares it by identity with the view's current tag: if the row was reused for another item,
     * setIcon has changed the tag and the stale bitmap is dropped.
     */
    private class IconLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private ImageView imageView;
        private Object viewTag;
        private ApkInfo apkInfo;

        IconLoadTask(ImageView imageView, ApkInfo apkInfo) {
            this.imageView = imageView;
            this.apkInfo = apkInfo;

            this.viewTag = imageView.getTag();
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return apkInfo.getIcon(ExportedActivity.this);
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap leaves the placeholder in place.
            if(imageView.getTag() == viewTag) {
                if(bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Stored as the row view's tag so reused rows skip repeated findViewById lookups.
     */
    private class ViewHolder {
        TextView fileView;
        TextView appNameView;
        ImageView iconView;
        ImageButton deleteButton;
        TextView packageNameView;
        TextView timeView;
        TextView versionView;
        TextView minSdkView;
        TextView targetSdkView;
        TextView sizeView;
    }

    private class ApkAdapter extends ArrayAdapter<ApkInfo> {
        private LayoutInflater inflater;

        public ApkAdapter(Context context) {
            // Resource id 0 is passed because getView inflates its own row layout.
            super(context, 0);

            inflater = LayoutInflater.from(context);
        }

        /**
         * Reuses convertView and its ViewHolder when present. Each row's fields go through
         * setTextOrHide, so absent values hide their lines.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_exported, parent, false);
            }
            ViewHolder holder = (ViewHolder)convertView.getTag();
            if(holder == null) {
                holder = new ViewHolder();
                holder.fileView = convertView.findViewById(R.id.file);
                holder.appNameView = convertView.findViewById(R.id.app_name);
                holder.iconView = convertView.findViewById(R.id.icon);
                holder.deleteButton=convertView.findViewById(R.id.delete_btn);
                holder.packageNameView = convertView.findViewById(R.id.package_name);
                holder.timeView = convertView.findViewById(R.id.time);
                holder.versionView = convertView.findViewById(R.id.version);
                holder.minSdkView = convertView.findViewById(R.id.min_sdk_version);
                holder.targetSdkView = convertView.findViewById(R.id.target_sdk_version);
                holder.sizeView = convertView.findViewById(R.id.app_size);

                convertView.setTag(holder);
            }

            final ApkInfo apkInfo = getItem(position);
            if(apkInfo != null) {
                // Lets clickDelete find which item the button belongs to; it is reset on every
                // bind because rows are reused.
                holder.deleteButton.setTag(position);
                holder.fileView.setText(apkInfo.fileName);
                String version = null;
                // The version line is hidden only when both parts are missing; versionCode 5 with
                // a null versionName is still shown.
                if(!(apkInfo.versionName == null && apkInfo.versionCode == 0)) {
                    version = getString(R.string.version_code_and_name, apkInfo.versionCode, apkInfo.versionName);
                }
                setTextOrHide(holder.versionView, version);
                setTextOrHide(holder.appNameView, apkInfo.appName);
                setTextOrHide(holder.packageNameView, apkInfo.packageName);
                setTextOrHide(holder.timeView, apkInfo.modifiedTime);

                // A value of 0 means the SDK level was not read, as for non-APK files or older
                // devices, so the line is hidden.
                String minSdk = apkInfo.minSdkVersion == 0 ? null :
                    getString(R.string.min_sdk, apkInfo.minSdkVersion);
                setTextOrHide(holder.minSdkView, minSdk);

                String targetSdk = apkInfo.targetSdkVersion == 0 ? null :
                    getString(R.string.target_sdk, apkInfo.targetSdkVersion);
                setTextOrHide(holder.targetSdkView, targetSdk);

                String sizeText = apkInfo.sizeText == null ? null :
                    getString(R.string.file_size, apkInfo.sizeText);
                setTextOrHide(holder.sizeView, sizeText);

                setIcon(holder.iconView, apkInfo);
            }

            return convertView;
        }
    }

    /**
     * Publishes each ApkInfo as soon as it is built, so rows appear one by one in the sorted order
     * instead of after the whole directory is read.
     */
    private class ApkListTask extends AsyncTask<String, ApkInfo, Void> {
        @Override
        protected void onPreExecute() {}

        @Override
        protected Void doInBackground(String... fileArray) {
            if(fileArray != null) {
                for(String fileName : fileArray) {
                    ApkInfo info = buildApkInfo(fileName);
                    publishProgress(info);

                    // Checked after publishing, so the item built when cancellation happens is
                    // still delivered.
                    if(isCancelled()) break;
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(ApkInfo... values) {
            // Runs on the UI thread, where the adapter may be changed.
            apkAdapter.add(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            // Stops the spinner after the last row; the empty text is seen only when no rows were
            // added.
            showEmptyState();
        }
    }
}
