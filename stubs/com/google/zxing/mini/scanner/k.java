// Stand-in for the QR scanner library (not served): the capture handler. It decodes preview frames
// with zxing core and hands the first QR code found to ScannerActivity.handleDecode.
package com.google.zxing.mini.scanner;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.alrofen.appsmanager.ScannerActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public class k extends Handler implements Camera.PreviewCallback {
    private final ScannerActivity activity;
    private final j cameraManager;
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private boolean running = true;

    public k(ScannerActivity activity, Collection<BarcodeFormat> formats, Map<DecodeHintType, ?> baseHints,
             String characterSet, j cameraManager) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        cameraManager.requestFrame(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!running) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            final Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            post(new Runnable() {
                @Override
                public void run() {
                    activity.handleDecode(result, null, 1f);
                }
            });
        } catch (ReaderException e) {
            cameraManager.requestFrame(this);
        }
    }

    /** Quits: no further frame is decoded. */
    public void a() {
        running = false;
        removeCallbacksAndMessages(null);
    }
}
