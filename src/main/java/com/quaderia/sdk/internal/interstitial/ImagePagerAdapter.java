/*
 * Supplies one full-size ImageView page per promotion screenshot to the interstitial ViewPager.
 * Each page starts an asynchronous image load. When a bitmap arrives, it is shown in the page and
 * also handed to the shared ImageCollage as the tile for that page's position. The collage then
 * redraws and, through its listener, updates the blurred header background. Each page view is also
 * the key object the pager tracks, which is why isViewFromObject compares by identity.
 */
package com.quaderia.sdk.internal.interstitial;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.quaderia.sdk.dependencies.imageloader.core.ImageRequest;
import com.quaderia.sdk.dependencies.imageloader.core.listener.ImageLoadListener;
import com.quaderia.sdk.dependencies.imageloader.core.request.ImageDisplayRequest;
import com.quaderia.sdk.dependencies.imageloader.core.request.ImageScaleType;
import com.quaderia.sdk.internal.promo.model.properties.PromotionImage;
import com.quaderia.sdk.internal.utils.ImageLoaderHolder;
import com.quaderia.sdk.internal.utils.UiUtils;

import java.util.List;

final class ImagePagerAdapter extends PagerAdapter {

    private final Context context;
    /**
     * May be null, for example when LayoutReadyListener builds no collage; loaded bitmaps then go
     * only to the page.
     */
    final ImageCollage collage;

    final int width;
    final int height;

    /**
     * Raw list; each entry is cast to PromotionImage when its page is built.
     */
    private final List promotions;

    /**
     * Read once from the configuration at construction and not updated afterwards.
     */
    private int orientation;

    public ImagePagerAdapter(
            Context context,
            int width,
            int height,
            ImageCollage collage,
            List promotions) {
        this.context = context;
        this.orientation = this.context.getResources().getConfiguration().orientation;

        this.promotions = promotions;
        this.collage = collage;
        this.width = width;
        this.height = height;
    }
	
	/* (non-Javadoc)
     * @see android.support.v4.view.PagerAdapter#getCount()
     */
    @Override
    public final int getCount() {
			return promotions.size();
    }

	/* (non-Javadoc)
     * @see android.support.v4.view.PagerAdapter#instantiateItem(android.view.ViewGroup, int)
     */
    @Override
    public final Object instantiateItem(
            ViewGroup container,
            final int position) {
        // The pager calls this lazily as pages come near the current one, so a screenshot may be
        // requested again after its page was destroyed.
        final ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);

        ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
        layoutParams.width = android.view.ViewGroup.LayoutParams.FILL_PARENT;
        layoutParams.height = android.view.ViewGroup.LayoutParams.FILL_PARENT;
        view.setLayoutParams(layoutParams);

        ViewCompat.setLayerType(view, View.LAYER_TYPE_HARDWARE, null);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);

        // Opaque dark grey placeholder shown in the page until the bitmap arrives.
        ColorDrawable background = new ColorDrawable(Color.argb(255, 79, 79, 79));

        PromotionImage screenshot = (PromotionImage) promotions.get(position);
        DisplayImageOptions.Builder optionsBuilder = new DisplayImageOptions.Builder();
        optionsBuilder.cacheInMemory(true);
        optionsBuilder.cacheOnDisk(true);
        optionsBuilder.displayer(new SimpleBitmapDisplayer());
        optionsBuilder.showImageOnLoading(background);
        DisplayImageOptions options = optionsBuilder.build();
        ImageRequest request;
        // Resizable images carry their own target width, height and scale in the request; other
        // images are requested by URL alone.
        if (screenshot.resizable) {
            request = new ImageRequest.Builder(
                    screenshot.url,
                    screenshot.width,
                    screenshot.height)
                    .scale(screenshot.scale)
                    .build();
        } else {
            request = new ImageRequest.Builder(screenshot.url).build();
        }
        int[] size = UiUtils.getScreenSize(context);
        // In landscape the two screen-size entries are swapped, so the image is always requested
        // against the portrait width and height.
        int w = orientation == Configuration.ORIENTATION_PORTRAIT ? size[0] : size[1];
        int h = orientation == Configuration.ORIENTATION_PORTRAIT ? size[1] : size[0];
        ImageDisplayRequest imageRequest = new ImageDisplayRequest(
                request, w, h, ImageScaleType.CROP);
        imageRequest.options = options;
        imageRequest.listener = new ImageLoadListener() {
            @Override
            public final void onLoaded(
                    String uri,
                    View target,
                    Bitmap bitmap,
                    LoadedFrom loadedFrom) {
                super.onLoaded(uri, target, bitmap, loadedFrom);

                new StringBuilder("Got bitmap of size ").append(bitmap.getWidth()).append("x").append(
                        bitmap.getHeight()).append(" vs. ").append(width).append("x").append(height);

                // setTile ignores a second bitmap for an index that already has one, so a reloaded
                // page does not trigger another collage redraw.
                view.setImageBitmap(bitmap);
                if (collage != null) {
                    collage.setTile(position, bitmap);
                }
            }
        };
        ImageLoaderHolder.getImageLoader().display(imageRequest);

        // The view itself is returned as the page key, which destroyItem and isViewFromObject rely
        // on.
        container.addView(view);
        return view;
    }

    /* (non-Javadoc)
     * @see android.support.v4.view.PagerAdapter#destroyItem(android.view.ViewGroup, int, java.lang.Object)
     */
    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
	
	/* (non-Javadoc)
     * @see android.support.v4.view.PagerAdapter#isViewFromObject(android.view.View, java.lang.Object)
     */
    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

}
