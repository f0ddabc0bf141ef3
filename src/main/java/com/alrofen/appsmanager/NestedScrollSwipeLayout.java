/*
 * SwipeRefreshLayout that blocks the refresh gesture while the WebView given to setScrollChild can
 * still scroll up; before a child is set, or at the top of the page, the default check decides.
 */
package com.alrofen.appsmanager;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class NestedScrollSwipeLayout extends SwipeRefreshLayout {

    private WebView scrollChild;

    public NestedScrollSwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollChild(WebView v){
        scrollChild = v;
    }

    @Override
    public boolean canChildScrollUp() {
        if (scrollChild != null && scrollChild.canScrollVertically(-1)){
            return true;
        }
        return super.canChildScrollUp();
    }
}
