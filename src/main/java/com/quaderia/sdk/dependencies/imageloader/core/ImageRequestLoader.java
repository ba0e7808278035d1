/*
 * Runs each BaseImageRequest on a Universal Image Loader instance. An asynchronous load takes the
 * request's URI, display target, options and listener. A blocking load takes its URI, target size
 * and options.
 */
package com.quaderia.sdk.dependencies.imageloader.core;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quaderia.sdk.dependencies.imageloader.core.request.BaseImageRequest;

import java.util.List;

/**
 * Runs the SDK's image requests on the shared Universal Image Loader instance.
 */
public final class ImageRequestLoader {

    private final ImageLoader imageLoader;

    public ImageRequestLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Starts loading one request; its listener hears the result.
     */
    public void display(BaseImageRequest request) {
        // createImageAware is called on every display, so each load gets a fresh target object.
        imageLoader.displayImage(request.getUri(), request.createImageAware(), request.options, request.listener);
    }

    /**
     * Starts loading every request in the list.
     */
    public void loadAll(List<? extends BaseImageRequest> requests) {
        for (BaseImageRequest request : requests) {
            display(request);
        }
    }

    /**
     * Loads the image on the calling thread; null if it could not be loaded.
     */
    public Bitmap loadBitmap(BaseImageRequest request) {
        // Blocks the calling thread until the decode finishes; a null target size comes from
        // getTargetSize and is passed through unchanged.
        return imageLoader.loadImageSync(request.getUri(), request.getTargetSize(), request.options);
    }
}
