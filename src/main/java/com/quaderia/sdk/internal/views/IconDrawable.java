/*
 * A wrapper drawable that loads the application icon once through PackageManager in its
 * constructor and delegates to it. draw first copies this drawable's bounds onto the icon.
 * Intrinsic size, alpha, colour filter and opacity all pass straight through.
 */
package com.quaderia.sdk.internal.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

/**
 * The host application's launcher icon, drawn into this drawable's bounds.
 */
public class IconDrawable extends Drawable {

    private final Drawable icon;

    public IconDrawable(Context context) {
        icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
    }

    @Override
    public void draw(Canvas canvas) {
        // Bounds are copied on every draw, so the icon follows any resize of this drawable.
        icon.setBounds(getBounds());
        icon.draw(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        return icon.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return icon.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        icon.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        icon.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return icon.getOpacity();
    }
}
