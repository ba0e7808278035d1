/*
 * A view that measures for five full-size stars with gaps between them. On draw, stars are sized
 * to the lesser of the padded height and 14dp. For each star, buildStar rebuilds one shared Path,
 * which is then filled fully, left empty, or left empty with a clipped filled overlay, depending
 * on how much of the rating falls on that star. setRating clamps the value, so each star's share
 * always lies between 0 and 1.
 */
package com.quaderia.sdk.internal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * Five stars in a row, filled from the left up to the rating (0 to 5, fractions fill part of a
 * star). Stars are 14dp with a 2dp gap, smaller when the height given is less, and centred
 * vertically.
 */
public class StarRatingView extends View {

    private static final int STAR_COUNT = 5;

    private final float density;
    private final Paint filledPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private float rating;

    public StarRatingView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        filledPaint.setStyle(Paint.Style.FILL);
        filledPaint.setColor(Color.argb(255, 255, 187, 51));
        emptyPaint.setStyle(Paint.Style.FILL);
        emptyPaint.setColor(Color.argb(255, 209, 202, 198));
    }

    public void setRating(Float rating) {
        // Null becomes 0; for example, 7.2 becomes 5 and -1 becomes 0.
        this.rating = rating == null ? 0f : Math.max(0f, Math.min(STAR_COUNT, rating));
        invalidate();
    }

    private int getMaxStarSize() {
        // Truncated to whole pixels; at density 1.5 this is 21px and the gap is 3px.
        return (int) (14 * density);
    }

    private int getGap() {
        return (int) (2 * density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int starSize = getMaxStarSize();
        // For example, at density 2 the stars are 28px and the gaps 4px, so the width is 5*28+4*4
        // = 156 plus padding.
        int width = getPaddingLeft() + getPaddingRight() + STAR_COUNT * starSize + (STAR_COUNT - 1) * getGap();
        int height = getPaddingTop() + getPaddingBottom() + starSize;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the height limits the star size; the width is not checked.
        float available = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(available, getMaxStarSize());
        // When there is zero or negative room, nothing is drawn.
        if (size <= 0) {
            return;
        }
        float top = getPaddingTop() + (available - size) / 2f;
        for (int i = 0; i < STAR_COUNT; i++) {
            // The gap stays at its full dp size even when the stars shrink.
            float left = getPaddingLeft() + i * (size + getGap());
            buildStar(left, top, size);
            // For example, rating 3.4 fills stars 0 to 2 fully and star 3 by about 0.4; star 4 is
            // clamped from -0.6 to 0.
            float fill = Math.max(0f, Math.min(1f, rating - i));
            if (fill >= 1f) {
                canvas.drawPath(star, filledPaint);
            } else {
                canvas.drawPath(star, emptyPaint);
                if (fill > 0f) {
                    // Only the left part of the star, as wide as the fraction, is filled.
                    canvas.save();
                    // For example, a 28px star with fill 0.4 shows the filled colour over its left
                    // 11.2px.
                    canvas.clipRect(left, top, left + size * fill, top + size);
                    canvas.drawPath(star, filledPaint);
                    // Restoring the canvas removes the clip so the later stars draw whole.
                    canvas.restore();
                }
            }
        }
    }

    /**
     * A five-pointed star in the square at (left, top) with the given side.
     */
    private void buildStar(float left, float top, float size) {
        float centerX = left + size / 2f;
        float centerY = top + size / 2f;
        float outer = size / 2f;
        // The inner vertices lie at 40% of the outer radius.
        float inner = outer * 0.4f;
        star.reset();
        for (int point = 0; point < 10; point++) {
            // Ten vertices 36 degrees apart, starting straight up at -90 degrees. Even indices are
            // the outer tips and odd ones the inner corners.
            double angle = Math.PI / 5 * point - Math.PI / 2;
            float radius = point % 2 == 0 ? outer : inner;
            float x = centerX + (float) (radius * Math.cos(angle));
            float y = centerY + (float) (radius * Math.sin(angle));
            if (point == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
    }
}
