/*
 * A view that draws one dot per adapter page of the attached pager, sized from the screen density.
 * setViewPager registers this view as the pager's listener and reads the current item. After that,
 * onPageSelected keeps currentPage up to date and redraws, and all three page callbacks are
 * forwarded to the optional listener. onMeasure and onDraw both count pages through getPageCount,
 * so with no pager or no adapter the view measures to its padding plus one dot's height and draws
 * nothing.
 */
package com.quaderia.sdk.internal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * One dot per page of a ViewPager, the current page's dot filled with the fill colour, the others
 * with the page colour and outlined with the stroke width. It listens to the pager itself and
 * passes the pager's page events on to the listener set with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    /**
     * The dot radius is 3dp in pixels, for example 9px at density 3. The same value is the gap
     * between neighbouring dots.
     */
    private final float radius;
    /**
     * Transparent by default, so unselected dots get no fill until setPageColor gives this paint
     * some alpha.
     */
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean centered;

    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        super(context);
        radius = 3 * context.getResources().getDisplayMetrics().density;
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(Color.TRANSPARENT);
        // The outline appears only once setStrokeWidth sets a positive width; the Paint default of
        // 0 makes onDraw skip it.
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.argb(255, 221, 221, 221));
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
    }

    public void setStrokeWidth(float strokeWidth) {
        strokePaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setPageColor(int color) {
        pagePaint.setColor(color);
        invalidate();
    }

    /**
     * Centres the dots horizontally; otherwise they start at the left padding.
     */
    public void setCentered(boolean centered) {
        this.centered = centered;
        invalidate();
    }

    public void setViewPager(ViewPager pager) {
        // Returning early for the same pager keeps the listener from being registered twice.
        if (viewPager == pager) {
            return;
        }
        // Detaches from the previous pager so it no longer moves this indicator.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        // The pager must not be null, because it is used directly here.
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        // A new pager can have a different page count, which changes the measured width.
        requestLayout();
        invalidate();
    }

    /**
     * The listener that receives the pager's page events; null for none.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Returns 0 when there is no pager, or when the pager has no adapter yet.
     */
    private int getPageCount() {
        if (viewPager == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // currentPage changes only here and in setViewPager, so scrolling alone never moves the
        // filled dot.
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // Width adds the stroke (half a stroke on each side) plus 1 to make up for the int
        // truncation. For example, 3 pages, r=9, stroke 2 and no padding give 54+18+2+1 = 75px.
        float stroke = strokePaint.getStrokeWidth();
        // Each dot is two radii wide with one radius of space between dots.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius
                + Math.max(0, count - 1) * radius + stroke + 1);
        // For example, r=9 and stroke 2 give a height of 18+2+1 = 21px plus vertical padding.
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + stroke + 1);
        // resolveSize lets an exact or at-most spec from the parent override the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float stroke = strokePaint.getStrokeWidth();
        // Dot centres are 3r apart: one diameter plus the one-radius gap.
        float step = 3 * radius;
        // left is the first dot's centre; the half stroke keeps the outline inside the padding.
        float left = getPaddingLeft() + radius + stroke / 2f;
        if (centered) {
            // Stroke is left out when centring. For example, width 100, no padding, 3 dots with
            // r=9: dotsWidth is 72, left is 14+9 = 23, and the centres are 23, 50 and 77.
            float dotsWidth = count * 2 * radius + (count - 1) * radius;
            left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - dotsWidth) / 2f + radius;
        }
        float centerY = getPaddingTop() + radius + stroke / 2f;

        for (int i = 0; i < count; i++) {
            float centerX = left + i * step;
            // Unselected dots are filled only when pagePaint has some alpha, which skips the draw
            // for the transparent default.
            if (i == currentPage) {
                canvas.drawCircle(centerX, centerY, radius, fillPaint);
            } else if (pagePaint.getAlpha() > 0) {
                canvas.drawCircle(centerX, centerY, radius, pagePaint);
            }
            if (stroke > 0) {
                // The radius is shrunk by half a stroke so the outline's outer edge lies on the
                // dot's edge.
                canvas.drawCircle(centerX, centerY, radius - stroke / 2f, strokePaint);
            }
        }
    }
}
