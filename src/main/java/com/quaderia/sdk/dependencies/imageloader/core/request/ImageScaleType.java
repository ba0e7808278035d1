/*
 * Maps the SDK's two scale choices onto the loader's ViewScaleType, which ImageDisplayRequest
 * passes to its NonViewAware.
 */
package com.quaderia.sdk.dependencies.imageloader.core.request;

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

/**
 * How an image is fitted into the size it is requested at.
 */
public enum ImageScaleType {

    /**
     * Scaled to fit inside the size.
     */
    FIT(ViewScaleType.FIT_INSIDE),

    /**
     * Scaled to cover the size, the rest cropped.
     */
    CROP(ViewScaleType.CROP);

    /**
     * Read by ImageDisplayRequest; ImageRequest uses the constant's name instead.
     */
    public final ViewScaleType viewScaleType;

    ImageScaleType(ViewScaleType viewScaleType) {
        this.viewScaleType = viewScaleType;
    }
}
