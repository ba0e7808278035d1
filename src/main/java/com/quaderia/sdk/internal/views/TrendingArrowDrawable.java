/*
 * A ShapeDrawable that draws a fixed arrow outline defined on a 6x6 grid. PathShape scales that
 * grid to the drawable's bounds, so the arrow stretches with them. The paint is white.
 */
package com.quaderia.sdk.internal.views;

import android.graphics.Color;
import android.graphics.Path;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;

/**
 * The "trending" mark: a white arrow pointing up, filling its bounds.
 */
public class TrendingArrowDrawable extends ShapeDrawable {

    public TrendingArrowDrawable() {
        // The standard size of 6 by 6 matches the path's coordinate range, which is what maps the
        // path onto the bounds.
        super(new PathShape(arrow(), 6f, 6f));
        getPaint().setColor(Color.WHITE);
    }

    /** Head: a triangle over the top half. Stem: a third of the width, under the head. */
    private static Path arrow() {
        Path path = new Path();
        path.moveTo(3f, 0f);
        path.lineTo(6f, 3f);
        path.lineTo(4f, 3f);
        path.lineTo(4f, 6f);
        path.lineTo(2f, 6f);
        path.lineTo(2f, 3f);
        path.lineTo(0f, 3f);
        path.close();
        return path;
    }
}
