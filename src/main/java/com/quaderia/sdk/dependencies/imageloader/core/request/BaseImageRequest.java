/*
 * Pairs an ImageRequest with the loader's per-request settings. Subclasses decide the display
 * target and the decode size, and ImageRequestLoader reads all of these when it runs the request.
 */
package com.quaderia.sdk.dependencies.imageloader.core.request;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.quaderia.sdk.dependencies.imageloader.core.ImageRequest;
import com.quaderia.sdk.dependencies.imageloader.core.listener.ImageLoadListener;

/**
 * An image request together with where it goes, the display options and the listener.
 * Null options mean the loader's defaults, a null listener means nobody is told.
 */
public abstract class BaseImageRequest {

    /**
     * Final, so the URI a request loads never changes after construction.
     */
    public final ImageRequest request;

    /**
     * Display options.
     */
    public DisplayImageOptions options;

    /**
     * Told when the load completes or fails.
     */
    public ImageLoadListener listener;

    protected BaseImageRequest(ImageRequest request) {
        this.request = request;
    }

    /**
     * Delegates to the wrapped ImageRequest, whose URI already encodes size, scale and flags.
     */
    public String getUri() {
        return request.getUri();
    }

    /**
     * The target the loaded image is shown in.
     */
    public abstract ImageAware createImageAware();

    /**
     * The size a synchronous load decodes to, null for the loader's maximum.
     */
    public abstract ImageSize getTargetSize();
}
