/*
 * A BaseImageRequest whose target is a NonViewAware of the given size and scale type. It fetches
 * images into the cache with no view to draw into, and the same size bounds synchronous decoding.
 */
package com.quaderia.sdk.dependencies.imageloader.core.request;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.quaderia.sdk.dependencies.imageloader.core.ImageRequest;

/**
 * Loads an image at a given size without a view: the bitmap reaches the cache and the listener.
 * Without a size the loader's maximum image size is used.
 */
public class ImageDisplayRequest extends BaseImageRequest {

    public final int width;
    public final int height;
    public final ImageScaleType scaleType;

    public ImageDisplayRequest(ImageRequest request, int width, int height, ImageScaleType scaleType) {
        super(request);
        this.width = width;
        this.height = height;
        this.scaleType = scaleType;
    }

    /**
     * Width and height of 0 make the NonViewAware report a zero size, and they make getTargetSize
     * return null.
     */
    public ImageDisplayRequest(ImageRequest request, ImageScaleType scaleType) {
        this(request, 0, 0, scaleType);
    }

    @Override
    public ImageAware createImageAware() {
        // No URI is given, so two requests for the same URI do not cancel each other.
        return new NonViewAware(new ImageSize(width, height), scaleType.viewScaleType);
    }

    @Override
    public ImageSize getTargetSize() {
        // Both dimensions must be positive: for example 300 by 0 yields null, so a synchronous
        // load falls back to the loader's maximum size instead of decoding to a zero height.
        return width > 0 && height > 0 ? new ImageSize(width, height) : null;
    }
}
