/*
 * A fixed-size tile that draws an icon centred above a label of up to two lines. It can also draw
 * a filled circle with a one-character glyph over the icon's lower-right corner. onMeasure takes
 * its sizes from ViewUtils and gives the label the height left below the icon. onLayout centres
 * the icon and label block vertically. setTick turns the circle on or off and schedules a redraw,
 * and touch handling multiplies the icon's colours by grey while the tile is pressed.
 */
package com.quaderia.sdk.internal.views.tiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaderia.sdk.internal.views.SpinnerDrawable;

public final class TickTile extends ViewGroup {
    /**
     * Both paints are static and shared by every tile. init sets tickPaint's text size on every
     * construction, so the value from the most recently created tile applies to all of them.
     */
    private static Paint tickBackgroundPaint = new Paint();
    private static Paint tickPaint = new Paint();
    private final String title;
    private int titleColor;

    private TextView label;
    private ImageView icon;
    /**
     * init measures the glyph's bounds once. dispatchDraw uses them to centre the glyph vertically
     * on the circle.
     */
    private Rect textBounds;

    private int tickRadius;
    private boolean ticked;

    private DisplayMetrics displayMetrics;
    /**
     * This flag keeps the filter from being applied again on repeated ACTION_DOWN events. It also
     * limits clearing to a tile that is actually pressed.
     */
    private boolean pressed;
    private PorterDuffColorFilter pressFilter = new PorterDuffColorFilter(0xFF999999,
                                                                          PorterDuff.Mode.MULTIPLY);

    static {
        tickBackgroundPaint.setStyle(Paint.Style.FILL);
        tickBackgroundPaint.setColor(Color.DKGRAY);
        tickBackgroundPaint.setAlpha(220);
        tickBackgroundPaint.setAntiAlias(true);

        tickPaint.setTextAlign(Paint.Align.CENTER);
        tickPaint.setTypeface(Typeface.DEFAULT_BOLD);
        tickPaint.setColor(Color.WHITE);
        tickPaint.setAntiAlias(true);
    }

    public TickTile(Context context, String title, int titleColor, SpinnerDrawable icon) {
        super(context);

        this.title = title;
        this.titleColor = titleColor;
        this.ticked = false;
        this.pressed = false;

        init(context, icon);
    }

    private void init(Context context, SpinnerDrawable icon) {
        // display metrics
        displayMetrics = context.getResources().getDisplayMetrics();

        // Icon
        this.icon = new ImageView(context);
        this.icon.setImageDrawable(icon);
        this.icon.setScaleType(ImageView.ScaleType.CENTER);
        addView(this.icon);

        // Label
        label = new TextView(context);
        label.setText(this.title);
        ViewUtils.initDisplayMetrics(context);
        // The size is 12 times the density in raw pixels, so 18 px at density 1.5. The user's font
        // scale is not applied.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                          (int) (12 * ViewUtils.displayMetrics.density));
        label.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextColor(this.titleColor);
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        addView(label);

        // Tick
        textBounds = new Rect();
        // The radius is 8 dp, so 16 px at density 2.0, which gives a glyph text size of (int)(16 *
        // 1.3) = 20 px.
        tickRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, displayMetrics);
        tickPaint.setTextSize((int) (tickRadius * 1.3));
        tickPaint.getTextBounds("\u2713", 0, 1, textBounds);

        setWillNotDraw(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are ignored, and the tile always measures at the ViewUtils tile size.
        // The label gets the tile height minus the icon size minus 2 dp, so 100 - 48 - 2 = 50 px
        // at density 1.0.
        int width = ViewUtils.getTileWidth(getContext());
        int height = ViewUtils.getTileHeight(getContext());

        int labelHeight = height - ViewUtils.getIconSize(getContext()) - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics);

        label.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                      MeasureSpec.makeMeasureSpec(labelHeight, MeasureSpec.EXACTLY));

        icon.measure(MeasureSpec.makeMeasureSpec(ViewUtils.getIconSize(getContext()),
                                                 MeasureSpec.EXACTLY),
                     MeasureSpec.makeMeasureSpec(ViewUtils.getIconSize(getContext()), MeasureSpec.EXACTLY));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Child positions depend only on the tile's own size, so layout is skipped when the bounds
        // did not change.
        if(!changed)
            return;

        // This centres the icon, the label and a 2 dp gap as one block. For example, a 100 px tall
        // tile with a 48 px icon and a 50 px label gives iconTop (100 - 100) / 2 = 0.
        int iconTop = (bottom - top - (icon.getMeasuredHeight() + label.getMeasuredHeight() + (int) TypedValue
            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics))) / 2;
        int iconLeft = (right - left - icon.getMeasuredWidth()) / 2;
        icon.layout(iconLeft, iconTop, iconLeft + icon.getMeasuredWidth(),
                    iconTop + icon.getMeasuredHeight());

        int labelHeight = ViewUtils.getTileHeight(getContext()) -
                          ViewUtils.getIconSize(getContext()) -
                          (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, displayMetrics);
        // The label starts 3 dp below the icon plus a further 2 times density px. Its bottom edge
        // is the label's top plus the label height from onMeasure, so the label is laid out
        // slightly shorter than it was measured.
        int labelOffsetTop =
            iconTop + icon.getMeasuredHeight() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
                                                                                 displayMetrics);
        ViewUtils.initDisplayMetrics(getContext());
        label.layout(0, labelOffsetTop + (int) (2 * ViewUtils.displayMetrics.density), label.getMeasuredWidth(),
                     labelOffsetTop + labelHeight);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if(ticked) {
            // The circle's centre sits half a radius inside the icon's bottom-right corner. With
            // the icon at left 26, size 48 and radius 16, centerX is 26 + 48 - 8 = 66. This is
            // drawn after super.dispatchDraw, so the circle covers the icon.
            int centerX = icon.getLeft() + ViewUtils.getIconSize(getContext()) - tickRadius / 2;
            int centerY = icon.getTop() + ViewUtils.getIconSize(getContext()) - tickRadius / 2;
            canvas.drawCircle(centerX, centerY, tickRadius, tickBackgroundPaint);
            // The text baseline is pushed down by half the glyph's height so the centred glyph
            // sits in the middle of the circle.
            canvas.drawText("\u2713", centerX, centerY + textBounds.height() / 2, tickPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The filter changes only while the tile is enabled. The event is always passed on to the
        // superclass, which decides whether it is consumed.
        if(isEnabled()) {
            if(ev.getAction() == MotionEvent.ACTION_DOWN && !pressed) {
                icon.setColorFilter(pressFilter);
                pressed = true;
            }
            else if((ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) &&
                    pressed) {
                icon.clearColorFilter();
                pressed = false;
            }
        }

        return super.onTouchEvent(ev);
    }

    public void setTick(boolean ticked) {
        this.ticked = ticked;
        // postInvalidate lets callers set the flag from a thread other than the UI thread.
        postInvalidate();
    }
}
