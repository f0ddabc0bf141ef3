/*
 * Draws any Drawable icon into a new 96 by 96 ARGB bitmap, scaling large icons down with their
 * aspect ratio kept and centering the result. One static Canvas is reused for every call, so
 * renderIcon holds its lock for the whole render. The sizes are set lazily on the first call.
 */
package com.alrofen.appsmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;

final class IconRenderer {
    private static int iconWidth = -1;
    private static int iconHeight = -1;
    static private int canvasWidth = -1;
    static private int canvasHeight = -1;
    private static final Paint grayPaint = new Paint();
    private static final Rect tempBounds = new Rect();
    private static final Canvas canvas = new Canvas();

    static {
        // PaintFlagsDrawFilter clears the dither flag and sets bitmap filtering on every paint
        // drawn through this canvas.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
    }

    static Bitmap renderIcon(Drawable icon, Context context) {
        synchronized (canvas) {
            if (iconWidth == -1) {
                initSizes(context);
            }
            int textureWidth = iconWidth;
            int textureHeight = iconHeight;
            // A PaintDrawable is given the target size as its intrinsic size, so it fills the full
            // box.
            if (icon instanceof PaintDrawable) {
                PaintDrawable painter = (PaintDrawable) icon;
                painter.setIntrinsicWidth(textureWidth);
                painter.setIntrinsicHeight(textureHeight);
            } else if (icon instanceof BitmapDrawable) {
                // Ensure the bitmap has a density.
                BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
                Bitmap bitmap = bitmapDrawable.getBitmap();
                if (bitmap.getDensity() == Bitmap.DENSITY_NONE) {
                    bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
                }
            }
            // Intrinsic sizes of zero or less skip the scaling below and leave the full 96 by 96
            // box.
            int sourceWidth = icon.getIntrinsicWidth();
            int sourceHeight = icon.getIntrinsicHeight();
            if (sourceWidth > 0 && sourceHeight > 0) {
                // There are intrinsic sizes.
                if (textureWidth < sourceWidth || textureHeight < sourceHeight) {
                    // Example: a 192 by 128 source has ratio 1.5 and is wider, so it gets 96 by 64
                    // and is drawn at top 16. A square source larger than 96 matches neither
                    // branch and stays 96 by 96, and so does one with one side below 96 and the
                    // other exactly 96.
                    final float ratio = (float) sourceWidth / sourceHeight;
                    if (sourceWidth > sourceHeight) {
                        textureHeight = (int) (textureWidth / ratio);
                    } else if (sourceHeight > sourceWidth) {
                        textureWidth = (int) (textureHeight * ratio);
                    }
                } else if (textureWidth > sourceWidth && textureHeight > sourceHeight) {
                    // A source smaller on both sides keeps its own size: a 48 by 48 icon is drawn
                    // unscaled at left 24, top 24.
                    textureWidth = sourceWidth;
                    textureHeight = sourceHeight;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bitmap);
            // center the icon on the canvas
            int left = (canvasWidth - textureWidth) / 2;
            int top = (canvasHeight - textureHeight) / 2;
            // Saving and restoring the bounds around the draw leaves the caller's drawable with
            // the bounds it had before.
            tempBounds.set(icon.getBounds());
            icon.setBounds(left, top, left + textureWidth, top + textureHeight);
            icon.draw(canvas);
            icon.setBounds(tempBounds);
            // Detaching the bitmap keeps the shared canvas from holding a reference to the
            // returned bitmap.
            canvas.setBitmap(null);
            return bitmap;
        }
    }


    /**
     * Fixes the icon and canvas sizes at 96 pixels whatever the context, and gives grayPaint a
     * color filter with saturation 0.2 and alpha 136.
     */
    private static void initSizes(Context context) {
        iconHeight = 96;
        iconWidth = 96;
        canvasHeight = 96;
        canvasWidth = 96;
        final ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0.2f);
        grayPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        grayPaint.setAlpha(136);
    }
}
