/*
 * Builds one 48x48 ARGB bitmap lazily, holding a filled disc, and returns that same instance to
 * every caller. The class cannot be instantiated.
 */
package com.quaderia.sdk.internal.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * The default logo, shown when a promotion brings no logo of its own or its logo fails to load:
 * a small grey disc drawn in code, so no art file has to ship with the SDK.
 */
public final class EmbeddedBitmap {

    private static final int SIZE = 48;

    private static Bitmap bitmap;

    private EmbeddedBitmap() {
    }

    /**
     * Created on first use and shared afterwards.
     */
    public static synchronized Bitmap getBitmap() {
        // The synchronized method keeps two threads from both creating the bitmap.
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(255, 165, 163, 155));
            // Centre and radius of SIZE/2 make the disc touch all four edges; the corners stay
            // transparent.
            new Canvas(bitmap).drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, paint);
        }
        return bitmap;
    }
}
