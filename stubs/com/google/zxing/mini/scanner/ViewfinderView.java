// Stand-in for the QR scanner library (not served): the view laid over the camera preview.
package com.google.zxing.mini.scanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ViewfinderView extends View {
    private j cameraManager;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(j cameraManager) {
        this.cameraManager = cameraManager;
    }

    /** Redraws the viewfinder. */
    public void b() {
        invalidate();
    }
}
