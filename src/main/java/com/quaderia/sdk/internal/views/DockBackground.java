/*
 * A drawable that strokes a two-segment chevron through the centre of its bounds. The path is
 * rebuilt from the current bounds, atBottom and color on every draw, so changes to the public
 * fields show on the next draw. The drawable's alpha scales the colour's own alpha, and a colour
 * filter goes straight to the paint.
 */
package com.quaderia.sdk.internal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Background of a banner's click area: a chevron in the given colour, pointing up when atBottom
 * is set and down otherwise. Both fields may be changed later, followed by invalidateSelf.
 */
public class DockBackground extends Drawable {

    public boolean atBottom;
    public int color;

    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;
    private final Path path = new Path();

    public DockBackground(Context context, boolean atBottom, int color) {
        this.atBottom = atBottom;
        this.color = color;
        this.density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The chevron is half the area wide and a quarter of it high, centred.
        float halfWidth = Math.min(bounds.width(), bounds.height()) / 4f;
        // Sizes come from the shorter side. For example, 80x40 bounds give halfWidth 10 and
        // halfHeight 5, so the chevron is 20px wide and 10px high.
        float halfHeight = halfWidth / 2f;
        float centerX = bounds.exactCenterX();
        float centerY = bounds.exactCenterY();
        // With atBottom the tip sits above the centre and the ends below, so the chevron points
        // up.
        float tip = atBottom ? centerY - halfHeight : centerY + halfHeight;
        float ends = atBottom ? centerY + halfHeight : centerY - halfHeight;

        path.reset();
        path.moveTo(centerX - halfWidth, ends);
        path.lineTo(centerX, tip);
        path.lineTo(centerX + halfWidth, ends);

        paint.setColor(color);
        // Must follow setColor, which resets the alpha. The two alphas are multiplied: colour
        // alpha 128 with drawable alpha 128 gives 64.
        paint.setAlpha(alpha * (color >>> 24) / 255);
        // The stroke is 2dp, recomputed on each draw from the density captured in the constructor.
        paint.setStrokeWidth(2 * density);
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Anti-aliased strokes leave most of the bounds transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
