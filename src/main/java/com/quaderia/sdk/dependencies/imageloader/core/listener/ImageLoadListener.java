/*
 * Adapts Universal Image Loader's four-callback listener to two callbacks that subclasses
 * override. Completion maps to onLoaded and failure maps to onFailed; start and cancel are
 * swallowed.
 */
package com.quaderia.sdk.dependencies.imageloader.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Told when an image request completes or fails; override the callbacks needed. Both do nothing
 * by default, and a cancelled load reports neither.
 */
public class ImageLoadListener implements ImageLoadingListener {

    /**
     * The image was loaded.
     */
    public void onLoaded(String uri, View view, Bitmap bitmap, LoadedFrom loadedFrom) {
    }

    /**
     * The image could not be loaded.
     */
    public void onFailed() {
    }

    /**
     * The adapter methods are final, so subclasses can only hook the two simplified callbacks.
     */
    @Override
    public final void onLoadingStarted(String uri, View view) {
    }

    @Override
    public final void onLoadingFailed(String uri, View view, FailReason failReason) {
        // The FailReason is dropped, so subclasses cannot tell why a load failed.
        onFailed();
    }

    @Override
    public final void onLoadingComplete(String uri, View view, Bitmap bitmap) {
        // LoadedFrom is always passed as null here, so overrides must not rely on it.
        onLoaded(uri, view, bitmap, null);
    }

    @Override
    public final void onLoadingCancelled(String uri, View view) {
    }
}
