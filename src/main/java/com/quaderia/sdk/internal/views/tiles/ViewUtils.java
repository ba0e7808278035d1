/*
 * Static helpers that turn fixed dp sizes into pixels and work out how many tiles fit in a width
 * or height. Every conversion calls initDisplayMetrics first, so the public displayMetrics field
 * holds the metrics of the last context passed to any method here. Pixel values are truncated, not
 * rounded.
 */
package com.quaderia.sdk.internal.views.tiles;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Sizes of the grid's tiles, in pixels for the device's density. A tile is an icon square with a
 * label of up to two lines under it; tiles are set apart by the tile spacing.
 */
public final class ViewUtils {

    /**
     * Icon square: 60dp.
     */
    private static final int ICON_SIZE_DP = 60;

    /**
     * Tile: 90dp wide, 104dp high (the icon, a 2dp gap and a two-line label of 12dp text).
     */
    private static final int TILE_WIDTH_DP = 90;
    private static final int TILE_HEIGHT_DP = 104;

    /**
     * Spacing goes only between tiles, never after the last one.
     */
    private static final int TILE_SPACING_DP = 8;

    /**
     * The display metrics of the last initDisplayMetrics call.
     */
    public static DisplayMetrics displayMetrics;

    private ViewUtils() {
    }

    public static void initDisplayMetrics(Context context) {
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    private static int toPixels(Context context, int dp) {
        initDisplayMetrics(context);
        // For example, 90dp at density 2.625 is 236.25, truncated to 236px.
        return (int) (dp * displayMetrics.density);
    }

    public static int getTileWidth(Context context) {
        return toPixels(context, TILE_WIDTH_DP);
    }

    public static int getTileHeight(Context context) {
        return toPixels(context, TILE_HEIGHT_DP);
    }

    public static int getTileSpacing(Context context) {
        return toPixels(context, TILE_SPACING_DP);
    }

    public static int getIconSize(Context context) {
        return toPixels(context, ICON_SIZE_DP);
    }

    /**
     * The size tile icons are loaded at: the icon square.
     */
    public static int getTileSize(Context context) {
        return getIconSize(context);
    }

    /**
     * The size product thumbnails are cached at: the icon square, so the grid finds them cached.
     */
    public static int getThumbnailSize(Context context) {
        return getIconSize(context);
    }

    /**
     * How many tiles fit side by side in the width, with spacing between them; at least one.
     */
    public static int getColumnCount(Context context, int width) {
        int spacing = getTileSpacing(context);
        // n tiles need n*w+(n-1)*s <= width, so n = (width+s)/(w+s). At density 2 (tile 180,
        // spacing 16) a width of 1080 gives 1096/196 = 5. The result is never below 1, even when a
        // single tile is wider than the space.
        return Math.max(1, (width + spacing) / (getTileWidth(context) + spacing));
    }

    /**
     * How many rows of tiles fit in the height, with spacing between them; at least one.
     */
    public static int getRowCount(Context context, int height) {
        int spacing = getTileSpacing(context);
        // Same fit rule as for columns. At density 2 (tile 208, spacing 16) a height of 1000 gives
        // 1016/224 = 4.
        return Math.max(1, (height + spacing) / (getTileHeight(context) + spacing));
    }
}
