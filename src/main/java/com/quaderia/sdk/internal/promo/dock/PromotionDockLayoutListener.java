/*
 * Runs once after the activity's decor view lays out, then shows the dock. It removes itself first
 * so later layout passes do not show the popup again, and sets statusBarOffset before show because
 * show reads it.
 */
package com.quaderia.sdk.internal.promo.dock;

import android.app.Activity;
import android.view.ViewTreeObserver;

import com.quaderia.sdk.internal.utils.UiUtils;

public final class PromotionDockLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {


    final Activity activity;
    final PromotionDock dock;

    public PromotionDockLayoutListener(PromotionDock dock, Activity activity) {
        this.dock = dock;
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {

        UiUtils.removeLayoutListener(activity.getWindow().getDecorView(), this);

        // a dock at the top is offset by the status bar height
        dock.statusBarOffset = dock.atTop ? UiUtils.getStatusBarHeight(activity) : 0;
        dock.show(activity);
        dock.layoutReady = true;

    }
}
