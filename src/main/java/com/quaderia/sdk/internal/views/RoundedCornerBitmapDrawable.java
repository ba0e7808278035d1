/*
 * A ShapeDrawable whose shape is a rounded rectangle and whose paint fills it with a clamped
 * BitmapShader, so the bitmap shows only inside the rounded outline. The intrinsic size is the
 * bitmap's. Each bounds change rescales the shader so the bitmap spans the bounds exactly.
 */
package com.quaderia.sdk.internal.views;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

/**
 * A bitmap stretched over the bounds and cut to a rectangle with rounded corners. The radii are
 * as for Path.addRoundRect: x and y of the top-left, top-right, bottom-right and bottom-left
 * corners, in pixels.
 */
public class RoundedCornerBitmapDrawable extends ShapeDrawable {

    private final Bitmap bitmap;
    private final BitmapShader shader;
    private final Matrix matrix = new Matrix();

    public RoundedCornerBitmapDrawable(Bitmap bitmap, float[] radii) {
        // Null inset and inner radii make the shape solid, with no hole.
        super(new RoundRectShape(radii, null, null));
        this.bitmap = bitmap;
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        getPaint().setShader(shader);
        // setFlags replaces all earlier paint flags with these two.
        getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        setIntrinsicWidth(bitmap.getWidth());
        setIntrinsicHeight(bitmap.getHeight());
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // ShapeDrawable draws with the canvas moved to the bounds, so only the scale is needed.
        super.onBoundsChange(bounds);
        // Width and height scale separately, so the aspect ratio is not kept. For example, a
        // 100x50 bitmap in 200x200 bounds is scaled by 2 and 4.
        matrix.setScale(bounds.width() / (float) bitmap.getWidth(), bounds.height() / (float) bitmap.getHeight());
        shader.setLocalMatrix(matrix);
    }
}
