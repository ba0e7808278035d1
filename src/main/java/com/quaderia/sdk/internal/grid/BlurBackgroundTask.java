/*
 * Builds a frosted background for a view off the main thread: the source bitmap is halved, washed
 * with translucent white and blurred, then set as the view's background when the task finishes.
 * The view is held weakly, and each stage does nothing once it has been collected.
 */
package com.quaderia.sdk.internal.grid;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

import com.quaderia.sdk.internal.utils.NativeUtilities;
import com.quaderia.sdk.internal.utils.UiUtils;
import com.quaderia.sdk.internal.views.RoundedCornerBitmapDrawable;

import java.lang.ref.WeakReference;

@TargetApi(Build.VERSION_CODES.DONUT)
public final class BlurBackgroundTask extends AsyncTask<Bitmap, Void, Bitmap> {
    private Context context;
    /**
     * Held weakly so a pending blur does not keep a detached view alive; doInBackground and
     * onPostExecute both re-read it and give up on null.
     */
    private WeakReference<View> viewRef;

    public BlurBackgroundTask(Context context, View view) {
        this.context = context;
        this.viewRef = new WeakReference<>(view);
    }

    @Override
    protected final void onPostExecute(Bitmap bitmap) {
        View view;
        Bitmap bitmap2 = bitmap;
        if (bitmap2 != null && (view = this.viewRef.get()) != null) {
            if (UiUtils.isTablet(this.context)) {
                // Tablets get the same radii array that PromoViewBuilder uses for the pager
                // container's tablet background.
                UiUtils.setBackgroundCompat(view, new RoundedCornerBitmapDrawable(bitmap2, new float[]{0.0f, 0.0f, 0.0f, 0.0f, 12.0f, 12.0f, 12.0f, 12.0f}));
            } else {
                UiUtils.setBackgroundCompat(view, new BitmapDrawable(this.context.getResources(), bitmap2));
            }
        }
    }

    @Override
    protected final Bitmap doInBackground(Bitmap[] bitmapArr) {
        Bitmap[] bitmapArr2 = bitmapArr;
        // Versions up to and including Honeycomb get no blur; returning null makes onPostExecute
        // leave the background unchanged.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            return null;
        }
        View view = this.viewRef.get();
        if (view == null || bitmapArr2[0] == null) {
            return null;
        }
        // Integer division halves each side, so 1081x720 becomes 540x360, and the blur passes
        // below work on this smaller copy.
        Bitmap createScaledBitmap = Bitmap.createScaledBitmap(bitmapArr2[0], bitmapArr2[0].getWidth() / 2, bitmapArr2[0].getHeight() / 2, false);
        Canvas canvas = new Canvas(createScaledBitmap);
        Paint paint = new Paint();
        // White at alpha 200 of 255 covers the whole copy, so the picture shows only faintly
        // before blurring.
        paint.setColor(Color.argb(200, 255, 255, 255));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(), paint);
        // Timing starts after the overlay, so only the blur passes count toward the 50 and 100 ms
        // limits.
        long currentTimeMillis = System.currentTimeMillis();
        NativeUtilities.blurBitmapRows(view.getContext(), createScaledBitmap, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, view.getResources().getDisplayMetrics()), true);
        // Extra blur passes only while the work so far has been quick
        if (System.currentTimeMillis() - currentTimeMillis < 50) {
            NativeUtilities.blurBitmap(view.getContext(), createScaledBitmap, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, view.getResources().getDisplayMetrics()));
        }
        // Measured from the same start: if the first pass took 30 ms and the second 40 ms, 70 is
        // under 100 and a third pass runs.
        if (System.currentTimeMillis() - currentTimeMillis < 100) {
            NativeUtilities.blurBitmap(view.getContext(), createScaledBitmap, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, view.getResources().getDisplayMetrics()));
        }
        return createScaledBitmap;
    }
}
