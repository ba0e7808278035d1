/*
 * A drawable that animates itself. While no bitmap is set, each draw paints the placeholder (if
 * any), then an arc whose start angle comes from the uptime clock. It then schedules run for one
 * frame later, and run invalidates, which causes the next draw. setBitmap and hiding both cancel
 * the pending frame. Once a bitmap is set, draw returns before rescheduling, so the loop ends.
 * Both images go through drawFitted, which scales them to fit inside the bounds, keeping the
 * aspect ratio, and centres them.
 */
package com.quaderia.sdk.internal.views;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A square of the given size that shows a turning arc, over the placeholder bitmap if one is
 * given, until setBitmap hands it the loaded image. The image is then drawn fitted and centred
 * in the square.
 */
public class SpinnerDrawable extends Drawable implements Runnable {

    /**
     * Time between two frames of the turning arc.
     */
    private static final long FRAME_DELAY = 16L;

    /**
     * One full turn per second.
     */
    private static final long TURN_DURATION = 1000L;

    /**
     * Used for both the intrinsic width and height.
     */
    private final int size;
    private final Bitmap placeholder;
    /**
     * When non-null, this ends the spinner loop and is drawn instead of the placeholder and arc.
     */
    private Bitmap bitmap;

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect destRect = new Rect();
    private final RectF arcRect = new RectF();

    public SpinnerDrawable(Resources resources, int size) {
        this(resources, null, size);
    }

    public SpinnerDrawable(Resources resources, Bitmap placeholder, int size) {
        this.size = size;
        this.placeholder = placeholder;
        float density = resources.getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setStrokeWidth(3 * density);
        // The arc colour starts at alpha 200, but setAlpha replaces that value rather than scaling
        // it.
        arcPaint.setColor(Color.argb(200, 209, 202, 198));
    }

    /**
     * Replaces the spinner with the loaded image; null keeps the spinner.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Drops the pending frame. If bitmap is null, the invalidate below leads to a draw, which
        // restarts the loop.
        unscheduleSelf(this);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bitmap != null) {
            drawFitted(canvas, bitmap, bounds);
            return;
        }
        if (placeholder != null) {
            drawFitted(canvas, placeholder, bounds);
        }

        // The arc is a quarter turn long, a third of the square wide, in the square's centre.
        float radius = Math.min(bounds.width(), bounds.height()) / 6f;
        // The radius is a sixth of the shorter side. For example, a 96px square gives a 16px
        // radius, so the circle is 32px wide.
        arcRect.set(bounds.exactCenterX() - radius, bounds.exactCenterY() - radius,
                bounds.exactCenterX() + radius, bounds.exactCenterY() + radius);
        // For example, uptime 12250 gives 250 % 1000 = 250, which becomes a 90 degree start angle.
        float angle = (SystemClock.uptimeMillis() % TURN_DURATION) * 360f / TURN_DURATION;
        // Sweeps 270 degrees, leaving a 90 degree gap that rotates with the angle.
        canvas.drawArc(arcRect, angle, 270f, false, arcPaint);
        // The next frame is scheduled only from draw, so frames continue only while the drawable
        // is being drawn.
        scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DELAY);
    }

    private void drawFitted(Canvas canvas, Bitmap source, Rect bounds) {
        // For example, 200x100 into 96x96: the scale is min(0.48, 0.96) = 0.48, giving 96x48
        // placed 24px down.
        float scale = Math.min(bounds.width() / (float) source.getWidth(),
                bounds.height() / (float) source.getHeight());
        int width = Math.round(source.getWidth() * scale);
        int height = Math.round(source.getHeight() * scale);
        int left = bounds.left + (bounds.width() - width) / 2;
        int top = bounds.top + (bounds.height() - height) / 2;
        destRect.set(left, top, left + width, top + height);
        canvas.drawBitmap(source, null, destRect, bitmapPaint);
    }

    /**
     * Next frame of the spinner.
     */
    @Override
    public void run() {
        invalidateSelf();
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        boolean changed = super.setVisible(visible, restart);
        if (!visible) {
            // Hiding cancels the pending frame so an invisible drawable stops invalidating.
            unscheduleSelf(this);
        }
        return changed;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        // The same alpha applies to the image and the arc.
        bitmapPaint.setAlpha(alpha);
        arcPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        bitmapPaint.setColorFilter(colorFilter);
        arcPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The spinner leaves most of its square transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
