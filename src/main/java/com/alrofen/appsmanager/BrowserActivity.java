/*
 * In-app browser built from a WebView inside a pull-to-refresh layout, a URL field and a progress
 * bar. The start URL is the "url" intent extra, which is then saved, or else the last URL saved in
 * activity-private preferences; typed URLs are saved the same way. The WebViewClient filters
 * navigation: http and https pages load in place, such links ending in .apk go to an external
 * viewer, and any other scheme only shows a toast. The context menu hook opens the target under
 * the pressed point externally.
 */
package com.alrofen.appsmanager;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class BrowserActivity extends AppCompatActivity {

    private NestedScrollSwipeLayout swipeLayout;
    private WebView webView;
    private EditText urlEditText;
    private ProgressBar progressBar;
    private ActionBar actionBar;
    /**
     * Keeps the current toast so a new message can cancel it instead of queuing behind it.
     */
    private Toast toast;

    private boolean isHttpUrl(String url){
        if (TextUtils.isEmpty(url)){
            return false;
        }
        url = url.toLowerCase();
        if (url.startsWith("http://") || url.startsWith("https://")){
            return true;
        }
        return false;
    }

    private void cancelToast(){
        if (toast != null){
            toast.cancel();
            toast = null;
        }
    }

    private String getSavedUrl(){
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        return preferences.getString("url", null);
    }

    /**
     * Only the ending is checked, so a URL with a query after ".apk", such as "a.apk?x=1", does
     * not match.
     */
    private boolean isApkUrl(String url){
        if (TextUtils.isEmpty(url)){
            return false;
        }
        url = url.toLowerCase();
        if (url.endsWith(".apk")){
            return true;
        }
        return false;
    }

    private boolean loadUrlFromInput(){
        String url = urlEditText.getText().toString();
        if (TextUtils.isEmpty(url)){
            return false;
        }
        AppUtils.hideKeyboard(this, urlEditText);
        String lowerUrl = url.toLowerCase();
        if (!(lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://"))){
            url = "http://" + url;
        }
        webView.stopLoading();
        webView.loadUrl(url);
        saveUrl(url);
        return true;
    }

    private void saveUrl(String url){
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        preferences.edit().putString("url", url).apply();
    }

    private void showToast(String text){
        cancelToast();
        toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Shows the URL as a toast and asks the system for an ACTION_VIEW handler; any exception, such
     * as no matching activity, is caught and its message is shown instead.
     */
    private void openExternally(String url){
        showToast(url);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
            showToast(e.getMessage());
        }
    }

    public void clickBack(View view) {
        if (webView.canGoBack()) {
            webView.goBack();
        }
    }

    public void clickGo(View view) {
        loadUrlFromInput();
    }

    public void clickNext(View view) {
        if (webView.canGoForward()){
            webView.goForward();
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when no history is
        // left.
        if (webView.canGoBack()){
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);

        urlEditText = findViewById(R.id.url_edit_text);
        swipeLayout = findViewById(R.id.swipe);
        webView = findViewById(R.id.web_view);
        // The swipe layout asks this WebView about its scroll position, so pulling down refreshes
        // only at the top of the page.
        swipeLayout.setScrollChild(webView);
        progressBar = findViewById(R.id.progress);
        actionBar = getSupportActionBar();
        String url = getIntent().getStringExtra("url");
        // A non-empty intent URL wins and is saved for next time; a missing or empty one falls
        // back to the saved URL.
        if (TextUtils.isEmpty(url)){
            url = getSavedUrl();
        }else {
            saveUrl(url);
        }
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            // Returning true takes over the navigation: .apk links over http(s) start an external
            // ACTION_VIEW and other schemes only show a toast. Returning false lets the WebView
            // load http and https pages itself.
            private boolean handleUrl(String url, WebView view) {
                if (isHttpUrl(url)) {
                    if (isApkUrl(url)) {
                        //open externally.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                    return false;
                } else {
                    showToast(url);
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.INVISIBLE);
                swipeLayout.setRefreshing(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url, view);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return handleUrl(url, view);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Mirrors each page start into the URL field and shows the bar at 5, so some
                // progress is visible before the first progress update.
                urlEditText.setText(url);
                progressBar.setProgress(5);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (actionBar != null){
                    actionBar.setTitle(title);
                }
            }
        });
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
        urlEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
        urlEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Go action loads; returning false for other actions leaves them to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_GO){
                    return loadUrlFromInput();
                }
                return false;
            }
        });
        registerForContextMenu(webView);
        webView.loadUrl(url);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Any URL that the hit test reports under the pressed point is opened externally at once;
        // no menu items are added here.
        if (v instanceof WebView){
            WebView.HitTestResult result = ((WebView) v).getHitTestResult();
            if (result != null){
                String url = result.getExtra();
                if ( !TextUtils.isEmpty(url)){
                    openExternally(url);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.browser, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_exit) {
            finish();
        }

        // Returns true for every item, so a selection counts as handled even when its id is not
        // action_exit.
        return true;
    }

}
