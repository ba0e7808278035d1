package com.quaderia.sdk.internal.interstitial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.quaderia.sdk.internal.utils.NativeUtilities;
import com.quaderia.sdk.internal.utils.UiUtils;

/**
 * The {@code ImageCollage} class is responsible for creating and blurring a collage of image tiles.
 */
public final class ImageCollage {

    private final Context context;
    private final int width;
    private final int height;

    private final int count;
    private final Bitmap[] tiles;
    private final Paint overlayPaint;
    private final Paint placeholderPaint;
    private final Bitmap collage;

    OnCollageReadyListener listener;

    /**
     * Creates a new instance of the {@link ImageCollage} class.
     * 
     * @param count
     *            the number of images that will be part of the collage
     * @param width
     *            the width of an image
     * @param height
     *            the height of an image
     */
    public ImageCollage(Context context, int count, int width, int height) {
        this.context = context;
        this.count = count;
        this.width = width;
        this.height = height;



        overlayPaint = new Paint();
        overlayPaint.setColor(Color.argb(170, 255, 255, 255));
        overlayPaint.setStyle(Paint.Style.FILL);

        placeholderPaint = new Paint();
        placeholderPaint.setColor(Color.argb(255, 220, 220, 220));
        placeholderPaint.setStyle(Paint.Style.FILL);

        // The collage is drawn at quarter scale: each tile gets a width/4 x height/4 slot. For
        // example, 3 tiles of 1080x1920 give an 810x480 bitmap. A count of 0 gives a zero width,
        // which Bitmap.createBitmap rejects with an IllegalArgumentException.
        collage = Bitmap.createBitmap(count * width / 4, height / 4, Bitmap.Config.ARGB_8888);
        tiles = new Bitmap[count];

        redraw();
    }

    /**
     * Sets a tile for the specified index and redraws the collage. Does nothing if a tile is
     * already set for that index.
     * 
     * @param index
     *            the position of the tile in the collage
     * @param tile
     *            the image to draw at that position
     */
    public final void setTile(int index, Bitmap tile) {
        // The index must be in 0..count-1. The first tile set for a position wins, and later calls
        // for that position neither replace it nor redraw.
        if (tiles[index] == null) {
            tiles[index] = tile;
            redraw();
        }
    }

    /**
     * Repaints every slot from scratch. Loaded tiles get a translucent white overlay and empty
     * slots get an opaque grey fill. The whole bitmap is then blurred and handed to the listener,
     * which gets the same Bitmap instance on every call.
     */
    private void redraw() {
        long start = System.currentTimeMillis();

        final Canvas canvas = new Canvas(collage);
        final Rect src = new Rect(0, 0, width, height);

        for (int i = 0; i < count; i++) {
            // Slot edges come from i*width/4, so neighbouring slots share an edge even when width
            // is not a multiple of 4. For example, with width 1081, slot 0 spans 0..270 and slot 1
            // spans 270..540.
            final Rect dest =
                    new Rect(i * width / 4, 0, (i + 1) * width / 4, height / 4);

            if (tiles[i] != null) {
                canvas.drawBitmap(tiles[i], src, dest, null);
                canvas.drawRect(dest, overlayPaint);
            } else {
                canvas.drawRect(dest, placeholderPaint);
            }
        }

        // The blur is applied twice, with a radius of 8 scaled by screen density.
        NativeUtilities.blurBitmap(context, collage, UiUtils.scaleInt(8, context.getResources().getDisplayMetrics().density));
        NativeUtilities.blurBitmap(context, collage, UiUtils.scaleInt(8, context.getResources().getDisplayMetrics().density));

        @SuppressWarnings("unused")
        long duration = System.currentTimeMillis() - start;
        // The constructor's redraw runs before any listener can be assigned. The first
        // notification therefore comes from setTile.
        if (listener != null) listener.onReady(collage);
    }

    /**
     * Interface definition for a callback that will be invoked once the {@link ImageCollage} is ready.
     */
    public interface OnCollageReadyListener {

        /**
         * Called when the {@link ImageCollage} is ready.
         * 
         * @param collage
         *            a {@link Bitmap} instance containing the drawn {@link ImageCollage}.
         */
        void onReady(Bitmap collage);

    }

}
