package com.quaderia.sdk.internal.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The "trending" mark: a white arrow pointing up, filling its bounds.
 */
public class TrendingArrowDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public TrendingArrowDrawable() {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = bounds.width();
        float height = bounds.height();
        float left = bounds.left;
        float top = bounds.top;

        // Head: a triangle over the top half. Stem: a third of the width, under the head.
        path.reset();
        path.moveTo(left + width / 2f, top);
        path.lineTo(left + width, top + height / 2f);
        path.lineTo(left + width * 2f / 3f, top + height / 2f);
        path.lineTo(left + width * 2f / 3f, top + height);
        path.lineTo(left + width / 3f, top + height);
        path.lineTo(left + width / 3f, top + height / 2f);
        path.lineTo(left, top + height / 2f);
        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
