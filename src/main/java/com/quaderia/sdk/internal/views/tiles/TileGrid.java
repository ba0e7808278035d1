/*
 * Lays out same-sized tiles as a centred grid, filling each row from left to right. onMeasure
 * forces every child to the ViewUtils tile size and takes the full size the parent offers.
 * onLayout takes the column count from the width and the row count from the height (one row on
 * tablets), centres that block, and places the children in index order. The applications list is
 * kept beside the tiles and is not read by measure or layout.
 */
package com.quaderia.sdk.internal.views.tiles;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.quaderia.sdk.internal.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public final class TileGrid extends ViewGroup {
    /** Current list of applications. */
    public List applications;

    public TileGrid(Context context) {
        super(context);

        // Init Tiles list
        applications = new ArrayList();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the spec sizes are read. The mode is ignored, so the grid reports the spec size
        // whatever the mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int count = getChildCount();
        for(int i = 0; i < count; i++) {
            View v = getChildAt(i);

            if(v != null)
                v.measure(MeasureSpec.makeMeasureSpec(ViewUtils.getTileWidth(getContext()), MeasureSpec.EXACTLY),
                          MeasureSpec.makeMeasureSpec(ViewUtils.getTileHeight(getContext()), MeasureSpec.EXACTLY));
        }

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                             MeasureSpec.getSize(heightMeasureSpec));
        String.format("[Size] %dx%d.", width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Laid out on every pass, so a tile added while the size stays the same is placed too.
        if(getChildCount() == 0)
            return;

        int currentX = 0, currentY = 0;
        int containerWidth = r - l, containerHeight = b - t;
        int columns = ViewUtils.getColumnCount(getContext(), containerWidth), rows;

        if(UiUtils.isTablet(getContext()))
            rows = 1;
        else
            rows = ViewUtils.getRowCount(getContext(), containerHeight);

        String.format("[Measure size] %dx%d.", containerWidth, containerHeight);

        // The margins centre the whole grid. Width 400 with 3 columns of 100 and spacing 10 gives
        // (400 - 300 - 20) / 2 = 40.
        int marginLeft = (containerWidth - (columns * ViewUtils.getTileWidth(getContext())) -
                          ((columns - 1) * ViewUtils.getTileSpacing(getContext()))) / 2;
        int marginTop = (containerHeight - (rows * ViewUtils.getTileHeight(getContext())) -
                         ((rows - 1) * ViewUtils.getTileSpacing(getContext()))) / 2;

        int count = getChildCount();
        for(int i = 0; i < count; i++) {
            View v = getChildAt(i);

            if(v != null) {
                int startX =
                    marginLeft + (currentX * ViewUtils.getTileWidth(getContext())) + (currentX * ViewUtils.getTileSpacing(getContext()));
                int endX = startX + v.getMeasuredWidth();
                int startY =
                    marginTop + (currentY * ViewUtils.getTileHeight(getContext())) + (currentY * ViewUtils.getTileSpacing(getContext()));
                int endY = startY + v.getMeasuredHeight();

                v.layout(startX, startY, endX, endY);

                // Goto new line
                currentX++;
                // After the last column, placement wraps to the next row. Children beyond columns
                // times rows carry on onto further rows below the centred block.
                if(currentX == columns) {
                    currentX = 0;
                    currentY++;
                }
            }
        }
    }

    public List getApplications() {
        return applications;
    }
}
