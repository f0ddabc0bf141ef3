/*
 * Encodes a string as a QR code with ZXing, using UTF-8 as the character set, and renders it into
 * a black and white ARGB bitmap of the requested size. Empty or null content returns null, and so
 * does any encoding or bitmap failure, after its stack trace is printed.
 */
package com.alrofen.appsmanager;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.util.Hashtable;

public class QrCodeGenerator {
    public static Bitmap createQrCode(String content, int width, int height) {
        try {
            if (TextUtils.isEmpty(content)) {
                return null;
            }
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            //图像数据转换，使用了矩阵转换
            BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE,
                    width, height, hints);
            int[] pixels = new int[width * height];
            // matrix.get takes the column first and the row second, so j indexes x and i indexes
            // y.
            for (int i = 0; i < height; i++) {
                for (int j = 0; j < width; j++) {
                    // Row-major index: with width 100, column 3 of row 2 is 203. Cells where get
                    // returns true become opaque black, all others opaque white.
                    if (matrix.get(j, i)) {
                        pixels[i * width + j] = 0xff000000;
                    }
                    else{
                        pixels[i * width + j] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            // setPixels copies the array from offset 0 with a stride of width into the full
            // bitmap.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
