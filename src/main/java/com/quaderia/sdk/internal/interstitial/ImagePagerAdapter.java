package com.quaderia.sdk.internal.interstitial;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quaderia.sdk.dependencies.a.b.a.j;
import com.quaderia.sdk.dependencies.a.b.c_2;
import com.quaderia.sdk.dependencies.a.b.l;
import com.quaderia.sdk.dependencies.v4.view.ViewPager;
import com.quaderia.sdk.dependencies.v4.view.k;
import com.quaderia.sdk.dependencies.v4.view.m;
import com.quaderia.sdk.internal.promo.model.properties.PromotionImage;
import com.quaderia.sdk.internal.utils.ImageLoaderHolder;
import com.quaderia.sdk.internal.utils.UiUtils;

import java.util.List;

/**
 * Pager adapter that creates one full-size ImageView per screenshot. Each loaded bitmap also
 * becomes the collage tile at the same position.
 */
final class ImagePagerAdapter extends k {

    private final Context context;
    final ImageCollage collage;

    final int width;
    final int height;

    /**
     * Entries are cast to PromotionImage when a page is created, so any other element type throws
     * a ClassCastException.
     */
    private final List promotions;

    private int orientation;

    public ImagePagerAdapter(
            Context context,
            int width,
            int height,
            ImageCollage collage,
            List promotions) {
        this.context = context;
        // Orientation is read once here. Later rotations do not change the decode size used for
        // pages.
        this.orientation = this.context.getResources().getConfiguration().orientation;

        this.promotions = promotions;
        this.collage = collage;
        this.width = width;
        this.height = height;
    }
	
	/* (non-Javadoc)
     * @see com.quaderia.sdk.dependencies.v4.view.k#a()
     */
    @Override
    public final int a() {
			return promotions.size();
    }

	/* (non-Javadoc)
     * @see com.quaderia.sdk.dependencies.v4.view.k#a(android.view.ViewGroup, int)
     */
    @Override
    public final Object a(
            ViewGroup container,
            final int position) {
        final ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);

        ViewPager.c layoutParams = new ViewPager.c();
        layoutParams.width = android.view.ViewGroup.LayoutParams.FILL_PARENT;
        layoutParams.height = android.view.ViewGroup.LayoutParams.FILL_PARENT;
        view.setLayoutParams(layoutParams);

        m.a(view, View.LAYER_TYPE_HARDWARE, null);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);

        ColorDrawable background = new ColorDrawable(Color.argb(255, 79, 79, 79));

        // The page position doubles as the collage tile index, so the list order must match the
        // collage order.
        PromotionImage screenshot = (PromotionImage) promotions.get(position);
        c_2.a optionsBuilder = new c_2.a();
        optionsBuilder.h = true;
        optionsBuilder.i = true;
        optionsBuilder.q = new com.quaderia.sdk.dependencies.a.b.c.b();
        optionsBuilder.d = background;
        c_2 options = optionsBuilder.a();
        l request;
        // Sized images carry their own dimensions and scale mode into the request. Unsized ones
        // pass only the URL.
        if (screenshot.sized) {
            request = new l.a(
                    screenshot.url,
                    screenshot.width,
                    screenshot.height)
                    .a(screenshot.scaleMode)
                    .a();
        } else {
            request = new l.a(screenshot.url).a();
        }
        int[] size = UiUtils.getScreenSize(context);
        // The screen dimensions are swapped according to the orientation captured in the
        // constructor, not the current one.
        int w = orientation == Configuration.ORIENTATION_PORTRAIT ? size[0] : size[1];
        int h = orientation == Configuration.ORIENTATION_PORTRAIT ? size[1] : size[0];
        com.quaderia.sdk.dependencies.a.b.a.i imageRequest = new com.quaderia.sdk.dependencies.a.b.a.i(
                request, w, h, com.quaderia.sdk.dependencies.a.b.a.l.b);
        imageRequest.b = options;
        imageRequest.d = new com.quaderia.sdk.dependencies.a.b.f.d() {
            @Override
            public final void a(
                    String uri,
                    View target,
                    Bitmap bitmap,
                    j failReason) {
                super.a(uri, target, bitmap, failReason);

                new StringBuilder("Got bitmap of size ").append(bitmap.getWidth()).append("x").append(
                        bitmap.getHeight()).append(" vs. ").append(width).append("x").append(height);

                view.setImageBitmap(bitmap);
                // The collage is null when LayoutReadyListener skipped building it, either below
                // Ice Cream Sandwich or with more than five screenshots.
                if (collage != null) {
                    // If a page is destroyed and recreated, the bitmap loads again, but setTile
                    // ignores a position it already has.
                    collage.setTile(position, bitmap);
                }
            }
        };
        ImageLoaderHolder.getImageLoader().a(imageRequest);

        container.addView(view);
        return view;
    }

    /* (non-Javadoc)
     * @see com.quaderia.sdk.dependencies.v4.view.k#a(android.view.ViewGroup, java.lang.Object)
     */
    @Override
    public final void a(ViewGroup container, Object object) {
        // The object is the ImageView returned when the page was created.
        container.removeView((View) object);
    }
	
	/* (non-Javadoc)
     * @see com.quaderia.sdk.dependencies.v4.view.k#a(android.view.View, java.lang.Object)
     */
    @Override
    public final boolean a(View view, Object object) {
        // Identity comparison works because each page's key object is its own view.
        return (view == object);
    }

}
