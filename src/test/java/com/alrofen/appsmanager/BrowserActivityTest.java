package com.alrofen.appsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    private BrowserActivity start(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class);
        if (url != null) {
            intent.putExtra("url", url);
        }
        return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
    }

    @Test
    public void opensTheGivenOrLastAddressAndTypedOnes() {
        BrowserActivity activity = start("http://127.0.0.1:8864/");
        WebView webView = activity.findViewById(R.id.web_view);
        assertEquals("http://127.0.0.1:8864/", shadowOf(webView).getLastLoadedUrl());

        ((EditText) activity.findViewById(R.id.url_edit_text)).setText("127.0.0.1:9000/apps");
        activity.clickGo(null);
        assertEquals("http://127.0.0.1:9000/apps", shadowOf(webView).getLastLoadedUrl());

        BrowserActivity reopened = start(null);
        assertEquals("http://127.0.0.1:9000/apps",
                shadowOf((WebView) reopened.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void navigatesBackForwardAndRefreshes() {
        BrowserActivity activity = start("http://127.0.0.1:8864/");
        WebView webView = activity.findViewById(R.id.web_view);
        activity.clickBack(null);
        assertEquals(0, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(true);
        activity.clickBack(null);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        activity.onBackPressed();
        assertEquals(2, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(
                activity.findViewById(R.id.swipe), "mListener")).onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void apkAndLongPressedLinksOpenOutside() {
        BrowserActivity activity = start("http://127.0.0.1:8864/");
        WebView webView = activity.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8864/sub/"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8864/Notes_2.1.APK"));
        assertEquals("http://127.0.0.1:8864/Notes_2.1.APK", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:someone@example.org"));
        assertEquals("mailto:someone@example.org", ShadowToast.getTextOfLatestToast());

        shadowOf(webView).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "http://127.0.0.1:8864/a"));
        webView.createContextMenu(new ContextMenuBuilder(activity));
        assertEquals("http://127.0.0.1:8864/a", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
