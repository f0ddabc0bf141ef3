/*
 * Backs a list view of installed apps: getView binds each AppInfo to a recycled row and shows
 * version, SDK, size and time lines according to the display options. In selection mode it marks
 * rows as checked instead of showing action buttons. Icons and storage sizes arrive
 * asynchronously, and rows are tagged with the AppInfo they show so that late results for a
 * recycled row are dropped. AppFilter narrows the rows by name; once it has run, filteredItems
 * keeps the full list while items holds only the matches, and addItems writes to that full list
 * under lock.
 */
package com.alrofen.appsmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AppListAdapter extends BaseAdapter implements Filterable {
    /**
     * The rows shown; after a filter pass it is replaced by the result list, a different object
     * from filteredItems.
     */
    private List<AppInfo> items;
    private LayoutInflater inflater;
    private Context context;
    private boolean selectionMode;
    private boolean showDetails;
    private boolean autoNotify = true;
    private boolean showActions;
    private boolean useStorageStats = false;
    private int normalColor;
    private int checkedColor;

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an app's id changes when sorting or filtering moves it.
        return position;
    }

    public AppListAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = new ArrayList<AppInfo>();
        // API 23 added getColor with a Theme argument; older versions only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            normalColor = context.getResources().getColor(R.color.check_indicator_noral, null);
            checkedColor = context.getResources().getColor(R.color.check_indicator_checked, null);
        } else {
            normalColor = context.getResources().getColor(R.color.check_indicator_noral);
            checkedColor = context.getResources().getColor(R.color.check_indicator_checked);
        }
    }

    /**
     * Each size string stays null until a load fills it, and a null hides its line, so rows show
     * no size lines before loading ends or when loading set nothing.
     */
    private void showSizes(final ViewHolder vh, AppInfo info) {
        setTextOrHide(vh.codeSizeText, info.codeSize == null ? null : context.getString(R.string.code_size, info.codeSize));
        setTextOrHide(vh.dataSizeText, info.dataSize == null ? null : context.getString(R.string.data_size, info.dataSize));
        setTextOrHide(vh.cacheSizeText, info.cacheSize == null ? null : context.getString(R.string.cache_size, info.cacheSize));
    }

    /**
     * The code size view is tagged with info before the request starts, so each callback can check
     * that the row still shows this app; if the row was rebound to another app in the meantime,
     * the tag differs and the stale sizes are not drawn. StorageStats is used only on API 26 and
     * above, and only after setUseStorageStats(true).
     */
    private void loadSizes(final AppInfo info, final ViewHolder vh) {
        vh.codeSizeText.setTag(info);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && useStorageStats) {
            PackageSizes.loadSizeStats(info, new PackageSizes.SizeCallback() {
                @Override
                public void onComplete() {
                    if (vh.codeSizeText.getTag() == info) {
                        showSizes(vh, info);
                    }
                }
            });
        } else {
            PackageSizes.loadSizeLegacy(info, new PackageSizes.SizeCallback() {
                @Override
                public void onComplete() {
                    if (vh.codeSizeText.getTag() == info) {
                        showSizes(vh, info);
                    }
                }
            });
        }
    }

    /**
     * Runs one thread per icon, which decodes the bitmap through AppInfo.loadBitmap off the UI
     * thread and posts it back through handler. originalTag is read in the constructor, right
     * after loadIcon tagged the view with the app, so a row rebound to another app before loading
     * ends fails the check and keeps its new icon.
     */
    class IconLoader extends Thread {
        private ImageView imageView;
        private AppInfo appInfo;
        private Object originalTag;

        public IconLoader(ImageView imageView, AppInfo info) {
            this.imageView = imageView;
            this.appInfo = info;
            this.originalTag = imageView.getTag();
        }

        @Override
        public void run() {
            final Bitmap bitmap = appInfo.loadBitmap(getContext());
            if (imageView.getTag() == originalTag) {
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(bitmap);
                            }
                        });
            }
        }
    }

    private void loadIcon(ImageView imageView, AppInfo app) {
        // The tag must be set before IconLoader is built, because the loader captures it as the
        // value to compare against; a SoftReference cleared by the collector counts as a miss.
        imageView.setTag(app);
        SoftReference<Bitmap> bm = app.icon; // 软引用
        Bitmap bitmap = null;
        if (bm != null) {
            bitmap = bm.get();
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            // no cached icon: show the default one and load the real icon in the background
            imageView.setImageResource(R.mipmap.ic_launcher);
            new IconLoader(imageView, app).start();
        }
    }

    /**
     * A null string means the line does not apply, so the view is removed from layout with GONE
     * rather than left blank.
     */
    private void setTextOrHide(TextView tv, String str) {
        if (str == null) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText(str);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        // One AppFilter is created on first use and returned on every later call.
        if (filter == null) {
            filter = new AppFilter();
        }
        return filter;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        ViewHolder viewHolder;
        View view;
        // A row is inflated only when there is no view to recycle; its child views are stored in a
        // ViewHolder on the row's tag, so recycled rows skip the lookups.
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.icon = view.findViewById(R.id.icon);
            viewHolder.checkIndicator = view.findViewById(R.id.check_indicator);
            viewHolder.appName = view.findViewById(R.id.app_name);
            viewHolder.packageName = view.findViewById(R.id.package_name);
            viewHolder.versionText = view.findViewById(R.id.version);
            viewHolder.minSdkText = view.findViewById(R.id.min_sdk_version);
            viewHolder.targetSdkText = view.findViewById(R.id.target_sdk_version);
            viewHolder.apkSizeText = view.findViewById(R.id.apk_size);
            viewHolder.codeSizeText = view.findViewById(R.id.code_size);
            viewHolder.dataSizeText = view.findViewById(R.id.data_size);
            viewHolder.cacheSizeText = view.findViewById(R.id.cache_size);
            viewHolder.timeText = view.findViewById(R.id.time);
            viewHolder.deleteButton = view.findViewById(R.id.delete_btn);
            viewHolder.infoButton = view.findViewById(R.id.info_btn);
            view.setTag(viewHolder);
            // On API 26 and above the three size lines start hidden, and showSizes makes them
            // visible once a load fills their values.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                viewHolder.codeSizeText.setVisibility(View.GONE);
                viewHolder.dataSizeText.setVisibility(View.GONE);
                viewHolder.cacheSizeText.setVisibility(View.GONE);
            }
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        // Visibility is reset on every bind because a recycled row keeps whatever state its
        // previous app left, such as a delete button hidden for a locked app.
        if (selectionMode) {
            viewHolder.infoButton.setVisibility(View.GONE);
            viewHolder.deleteButton.setVisibility(View.GONE);
        } else {
            viewHolder.checkIndicator.setBackgroundColor(normalColor);
            viewHolder.infoButton.setVisibility(showActions ? View.VISIBLE : View.GONE);
            viewHolder.deleteButton.setVisibility(showActions ? View.VISIBLE : View.GONE);
        }
        viewHolder.versionText.setVisibility(showDetails ? View.VISIBLE : View.GONE);
        viewHolder.targetSdkText.setVisibility(showDetails ? View.VISIBLE : View.GONE);
        viewHolder.minSdkText.setVisibility(showDetails ? View.VISIBLE : View.GONE);

        AppInfo app = getItem(position);
        // getItem returns null for a position outside items, which leaves the row with its
        // previous content.
        if (app != null) {
            if (selectionMode) {
                viewHolder.checkIndicator.setBackgroundColor(app.selected ? checkedColor : normalColor);
            }
            loadIcon(viewHolder.icon, app);
            viewHolder.appName.setText(app.name);
            viewHolder.packageName.setText(app.packageName);
            if (showDetails) {
                viewHolder.versionText.setText(context.getString(R.string.version_code_and_name, app.versionCode,
                        app.versionName));
                setTextOrHide(viewHolder.minSdkText,
                        app.minSdk == -1 ? null : context.getString(R.string.min_sdk, app.minSdk));
                setTextOrHide(viewHolder.targetSdkText,
                        app.targetSdk == 0 ? null : context.getString(R.string.target_sdk, app.targetSdk));
            }
            viewHolder.apkSizeText.setText(context.getString(R.string.apk_size, app.apkSize));
            // Sizes that are already known are shown first, so a row for an app whose load has
            // ended needs no new request.
            showSizes(viewHolder, app);
            // size state 2: loading has finished
            if (app.sizeState != 2) {
                loadSizes(app, viewHolder);
            }
            viewHolder.timeText.setText(app.formatTime());
            // Both buttons carry the row position in their tag, so the position can be read back
            // from the clicked button.
            viewHolder.deleteButton.setTag(position);
            // This runs after the showActions visibility above, so a locked app's delete button
            // stays hidden even when actions are shown.
            if (app.locked) {
                viewHolder.deleteButton.setVisibility(View.GONE);
            }
            viewHolder.infoButton.setTag(position);
        }

        return view;
    }

    /**
     * While a filter is active, new entries go only into the full list and appear after the next
     * filter pass; otherwise they go straight into items. Notification happens outside the lock.
     */
    public void addItems(Collection<? extends AppInfo> values) {
        synchronized (lock) {
            if (filteredItems != null) {
                filteredItems.addAll(values);
            } else {
                items.addAll(values);
            }
        }
        if (autoNotify) {
            notifyDataSetChanged();
        }
    }


    private ArrayList<AppInfo> filteredItems;
    private final Object lock = new Object();
    private AppFilter filter;

    /**
     * Dropping filteredItems ends filtering, so the next filter pass snapshots items again; items
     * is cleared even when it currently holds a filter result.
     */
    public void clearItems() {
        synchronized (lock) {
            if (filteredItems != null) {
                filteredItems = null;
            }
            items.clear();
        }
        if (autoNotify) {
            notifyDataSetChanged();
        }
    }

    public Context getContext() {
        return context;
    }

    @Override
    public AppInfo getItem(int position) {
        // Catching the out-of-range exception makes an invalid position give null instead of
        // throwing, so callers must handle null.
        try {
            return items.get(position);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Outside selection mode the result is always empty, whatever selected flags remain; only
     * items, the rows currently shown, is scanned.
     */
    public List<AppInfo> getSelectedItems() {
        List<AppInfo> selected = new ArrayList<AppInfo>();
        if (selectionMode) {
            for (AppInfo item : items) {
                if (item.selected) {
                    selected.add(item);
                }
            }
        }
        return selected;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        this.autoNotify = true;
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    /**
     * Leaving selection mode clears the selected flag on each entry of items; nothing is notified
     * here, so rows redraw only after the next notifyDataSetChanged.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (!selectionMode) {
            for (AppInfo item : items) {
                item.selected = false;
            }
        }
    }

    /**
     * Created during construction, this Handler posts to the looper of the thread that built the
     * adapter, and IconLoader delivers its bitmaps through it.
     */
    private Handler handler = new Handler();

    public void setUseStorageStats(boolean useStorageStats) {
        this.useStorageStats = useStorageStats;
    }

    /**
     * performFiltering runs on the Filter's worker thread and holds the lock only while copying
     * the full list; publishResults then swaps items on the UI thread.
     */
    private class AppFilter extends Filter {
        @SuppressLint("DefaultLocale")
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // The first run snapshots items as the full list that every later filter starts from.
            // Checked and copied under one lock, so a clearItems in between can't leave it null.
            final ArrayList<AppInfo> values;
            synchronized (lock) {
                if (filteredItems == null) {
                    filteredItems = new ArrayList<>(items);
                }
                values = new ArrayList<>(filteredItems);
            }
            // A null or empty query returns a copy of the whole list, which undoes any earlier
            // narrowing.
            if (constraint == null || constraint.length() == 0) {
                results.values = values;
                results.count = values.size();
            } else {
                // Matching is a substring test on the lowercased app name in the default locale:
                // the query "hro" matches a name "Chrome".
                String queryString = constraint.toString().toLowerCase();

                final int count = values.size();
                final ArrayList<AppInfo> newValues = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    final AppInfo value = values.get(i);
                    final String valueText = value.name.toLowerCase();
                    if (valueText.contains(queryString)) {
                        newValues.add(value);
                    }
                }
                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            items = (List<AppInfo>) results.values;
            // An empty result invalidates the data set instead of reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

    }

    /**
     * The options take effect on the next getView pass; the adapter is not notified here.
     */
    public void setDisplayOptions(boolean showDetails, boolean showActions) {
        this.showDetails = showDetails;
        this.showActions = showActions;
    }

    /**
     * Holds a row's child views; one instance lives in the tag of each inflated row.
     */
    class ViewHolder {
        ImageView icon;
        TextView appName;
        TextView packageName;
        TextView versionText;
        TextView minSdkText;
        TextView targetSdkText;
        TextView apkSizeText;
        TextView codeSizeText;
        TextView dataSizeText;
        TextView cacheSizeText;
        TextView timeText;
        ImageButton deleteButton;
        ImageButton infoButton;
        View checkIndicator;
    }
}
