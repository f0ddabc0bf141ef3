// Stand-in for the QR scanner library (not served): the camera manager, over
// android.hardware.Camera.
package com.google.zxing.mini.scanner;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

public class j {
    private Camera camera;

    public j(Context context) {
    }

    /** Whether the camera is open. */
    public synchronized boolean f() {
        return camera != null;
    }

    /** Opens the camera on the preview surface and starts its preview. */
    public synchronized void g(SurfaceHolder holder) throws IOException {
        Camera opened = Camera.open();
        if (opened == null) {
            throw new IOException("No camera");
        }
        opened.setPreviewDisplay(holder);
        opened.startPreview();
        camera = opened;
    }

    /** Closes the camera. */
    public synchronized void b() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /** Turns the torch on or off. */
    public synchronized void j(boolean on) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        }
    }

    /** Hands the next preview frame to the callback. */
    synchronized void requestFrame(Camera.PreviewCallback callback) {
        if (camera != null) {
            camera.setOneShotPreviewCallback(callback);
        }
    }
}
