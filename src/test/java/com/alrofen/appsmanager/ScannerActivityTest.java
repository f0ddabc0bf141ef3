/*
 * Checks that the QR scanner returns the decoded text from camera preview frames. The test raises
 * the preview surface's callbacks itself so that the camera opens, then reads the opened camera
 * and feeds frames through its preview callback. A blank frame leaves the screen open, and a frame
 * holding a generated QR code ends it with RESULT_OK and the text.
 */
package com.alrofen.appsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {

    /** An NV21 preview frame of the bitmap: its luminance, then a neutral chroma plane. */
    private static byte[] frame(Bitmap bitmap) {
        // An NV21 frame is width × height luma bytes followed by half as many interleaved chroma
        // bytes; for 640×480 that is 307_200 + 153_600 = 460_800 bytes.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        byte[] data = new byte[width * height * 3 / 2];
        // 128 means zero chroma, so only the luminance carries the image.
        Arrays.fill(data, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The low byte is the blue channel, which equals the grey level for the black and
                // white pixels of a QR code.
                data[y * width + x] = (byte) (bitmap.getPixel(x, y) & 0xff);
            }
        }
        return data;
    }

    @Test
    public void returnsTheDecodedTextOfAQrCodeInThePreview() {
        ScannerActivity activity = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        SurfaceView preview = activity.findViewById(R.id.preview_view);
        // The host creates the preview surface.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        assertTrue(activity.getCameraManager().f());
        // The camera field is private, so it is read by name.
        Camera camera = ReflectionHelpers.getField(activity.getCameraManager(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();

        // A frame without a code is passed over.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        String address = "http://127.0.0.1:8864";
        // The code is drawn at the preview size, so its frame has the length the callback expects.
        shadowOf(camera).invokePreviewCallback(frame(QrCodeGenerator.createQrCode(address, size.width, size.height)));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(address, shadowOf(activity).getResultIntent().getStringExtra("text"));
    }
}
