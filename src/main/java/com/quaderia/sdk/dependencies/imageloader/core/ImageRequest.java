/*
 * Turns a Builder's URL and display settings into one URI that differs for each combination of
 * settings. The Builder is filled first, with the flags set directly on its public fields and the
 * scale set through scale(). build() then runs the constructor, which appends a query fragment for
 * each set option and fixes the result in uri. getUri gives that string to the image loader as
 * both fetch address and cache key.
 */
package com.quaderia.sdk.dependencies.imageloader.core;

import com.quaderia.sdk.dependencies.imageloader.core.request.ImageScaleType;

/**
 * One image to fetch: the URL plus the size, scale type and glow/rounded flags it is wanted at.
 * These are carried in the URI handed to the image loader, so that two variants of the same
 * image never share a cache entry.
 */
public final class ImageRequest {

    private final String uri;

    ImageRequest(Builder builder) {
        String url = builder.url;
        StringBuilder query = new StringBuilder();
        // Size is appended when either dimension is positive, and both are always written, so
        // width 200 with height 0 gives "&w=200&h=0".
        if (builder.width > 0 || builder.height > 0) {
            query.append("&w=").append(builder.width).append("&h=").append(builder.height);
        }
        if (builder.scale != null) {
            // The constant's name is lowercased, so CROP becomes "&scale=crop".
            query.append("&scale=").append(builder.scale.name().toLowerCase());
        }
        if (builder.glow) {
            query.append("&glow=1");
        }
        if (builder.rounded) {
            query.append("&rounded=1");
        }
        if (query.length() == 0) {
            this.uri = url;
        } else {
            // The first '&' becomes '?' unless the URL already has a query string.
            query.setCharAt(0, url.indexOf('?') < 0 ? '?' : '&');
            // Example: "a.png" with width 100, height 50 and glow becomes
            // "a.png?w=100&h=50&glow=1", while "a.png?v=2" keeps its own '?' and gains
            // "&w=100&h=50&glow=1".
            this.uri = url + query;
        }
    }

    /**
     * The URI the image loader fetches and caches this image under.
     */
    public String getUri() {
        return uri;
    }

    /**
     * Builds an {@link ImageRequest}.
     */
    public static final class Builder {

        final String url;
        final int width;
        final int height;
        ImageScaleType scale;

        /**
         * The glow flag.
         */
        public boolean glow;

        /**
         * The rounded flag.
         */
        public boolean rounded;

        public Builder(String url) {
            this(url, 0, 0);
        }

        /**
         * Widths and heights of 0 leave the size out of the URI; any other values are stored as
         * given and written whenever one of them is positive.
         */
        public Builder(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        /**
         * Sets the scale type the image is wanted at.
         */
        public Builder scale(ImageScaleType scale) {
            this.scale = scale;
            return this;
        }

        public ImageRequest build() {
            return new ImageRequest(this);
        }
    }
}
