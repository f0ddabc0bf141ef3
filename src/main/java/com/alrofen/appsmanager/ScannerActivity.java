/*
 * Scans for a QR code and returns its text to the caller. Setup follows the preview surface:
 * onResume builds a fresh cameraManager and calls initCamera at once if the surface exists, or
 * else waits for surfaceCreated. initCamera passes the holder to cameraManager and creates a
 * captureHandler limited to QR_CODE. A non-null decode result is returned as the "text" extra with
 * RESULT_OK, and back returns RESULT_CANCELED. onPause calls into both objects and drops the
 * handler.
 */
package com.alrofen.appsmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.mini.scanner.ViewfinderView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;

public class ScannerActivity extends AppCompatActivity implements SurfaceHolder.Callback {



    private com.google.zxing.mini.scanner.k captureHandler;
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; it decides whether onResume can start
     * the camera now or must wait for the surface callback.
     */
    private boolean hasSurface;
    private Collection<BarcodeFormat> decodeFormats;
    private ViewfinderView viewfinderView;
    private com.google.zxing.mini.scanner.j cameraManager;
    private SurfaceView surfaceView;

    private void showCameraError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(getString(R.string.msg_camera_framework_bug));
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        builder.show();
    }

    private void initCamera(SurfaceHolder surfaceHolder) {
        // A null holder throws IllegalStateException; surfaceCreated logs a null holder but still
        // passes it here.
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        } else if (this.cameraManager.f()) {
            Log.w("ScannerActivity", "initCamera() while already open -- late SurfaceView callback?");
        } else {
            try {
                cameraManager.g(surfaceHolder);
                if (captureHandler == null) {
                    decodeFormats = new ArrayList<BarcodeFormat>();
                    decodeFormats.add(BarcodeFormat.QR_CODE);
                    captureHandler = new com.google.zxing.mini.scanner.k(this, decodeFormats, null, null, cameraManager);
                }
            } catch (IOException exc) {
                Log.w("ScannerActivity", exc);
                showCameraError();
            } catch (RuntimeException exc) {
                Log.w("ScannerActivity", "Unexpected error initializing camera", exc);
                showCameraError();
            }
        }
    }

    public void drawViewfinder() {
        viewfinderView.b();
    }

    public com.google.zxing.mini.scanner.j getCameraManager() {
        return cameraManager;
    }

    /**
     * Null before initCamera creates it and after onPause.
     */
    public Handler getCaptureHandler() {
        return captureHandler;
    }

    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
        if (rawResult != null) {
            String text = rawResult.getText();
            Intent it = new Intent();
            it.putExtra("text", text);
            setResult(RESULT_OK, it);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_scanner);
        viewfinderView = findViewById(R.id.view_finder);
        surfaceView = findViewById(R.id.preview_view);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                cameraManager.j(true);
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                cameraManager.j(false);
                return true;
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CAMERA:
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Dropping captureHandler makes the next initCamera create a new one. When no surface has
        // arrived yet, the callback added in onResume is removed, so a late surfaceCreated cannot
        // start the camera while paused.
        if (captureHandler != null) {
            captureHandler.a();
            captureHandler = null;
        }
        if (cameraManager != null) {
            cameraManager.b();
        }
        if (!hasSurface) {
            ((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Everything camera-related is rebuilt on each resume, and the new cameraManager reaches
        // the viewfinder before the camera starts.
        captureHandler = null;
        decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
        decodeFormats.add(BarcodeFormat.QR_CODE);
        cameraManager = new com.google.zxing.mini.scanner.j(getApplication());
        viewfinderView.setCameraManager(cameraManager);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // A surface that survived the pause is used directly; otherwise surfaceCreated calls
        // initCamera once the surface appears.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            Log.e("ScannerActivity", "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        if (!hasSurface) {
            hasSurface = true;
            initCamera(surfaceHolder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Cleared so the next onResume waits for a new surface instead of using a destroyed one.
        hasSurface = false;
    }
}
