/*
 * Binds an ImageRequest to an ImageView target for ImageRequestLoader.display.
 */
package com.quaderia.sdk.dependencies.imageloader.core.request;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.quaderia.sdk.dependencies.imageloader.core.ImageRequest;

/**
 * Loads an image into an ImageView, sized and scaled by the view.
 */
public class ImageViewRequest extends BaseImageRequest {

    public final ImageView imageView;

    public ImageViewRequest(ImageRequest request, ImageView imageView) {
        super(request);
        this.imageView = imageView;
    }

    @Override
    public ImageAware createImageAware() {
        // A new wrapper is made around the same view on each call.
        return new ImageViewAware(imageView);
    }

    @Override
    public ImageSize getTargetSize() {
        // No size is known without measuring a view, so synchronous loads fall back to the
        // loader's maximum.
        return null;
    }
}
