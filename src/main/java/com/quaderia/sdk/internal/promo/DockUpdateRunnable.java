/*
 * Posted by onPromotionLoaded for load type 4, it hands a freshly built breakpoint to
 * DockManager.update for the dock keyed by this activity.
 */
package com.quaderia.sdk.internal.promo;

import android.app.Activity;

import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.dock.DockManager;

final class DockUpdateRunnable implements Runnable {
    final Activity activity;
    final Breakpoint breakpoint;
    final PromotionLoader loader;

    DockUpdateRunnable(PromotionLoader outer, Activity a, Breakpoint p) {
        loader = outer;
        activity = a;
        breakpoint = p;
    }

    @Override
    public final void run() {
        SdkCore.getInstance();
        DockManager dockManager = SdkCore.getDockManager();
        Activity currentActivity = activity;
        Breakpoint currentBreakpoint = breakpoint;
        dockManager.update(currentActivity, DockManager.buildDockKey(currentActivity), currentBreakpoint, true);
    }
}
