/*
 * Starts or refreshes the promotion dock for one breakpoint of an activity. When the loader's
 * cache is off, it schedules a single dock load from the server. Otherwise it sets the dock up
 * from the best cached breakpoint and batches a multi-promotion request for whatever the fallback
 * lookup found missing.
 */
package com.quaderia.sdk.internal.promo;

import android.app.Activity;

import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.network.tasks.LoadPromotionTask;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.dock.DockManager;
import com.quaderia.sdk.internal.utils.UrlProvider;

import java.util.HashMap;
import java.util.Map;

// load or update dock
public final class DockLoadRunnable implements Runnable {
    final String breakpointName;
    final Activity activity;
    final PromotionLoader loader;

    public DockLoadRunnable(PromotionLoader outer, String breakpointName, Activity activity) {
        this.loader = outer;
        this.breakpointName = breakpointName;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Filled by findDockBreakpoint with every breakpoint name that was not usable from the
        // cache; stays empty on the server-only path.
        Map requests = new HashMap();
        if (!loader.useCache) {
            //request the dock promotion from the server
            String url = UrlProvider.getInstance().getPromotionUrl(breakpointName, 3);
            // Load type 3 makes onPromotionLoaded hand the result to setupDock once it arrives.
            LoadPromotionTask task = new LoadPromotionTask(url, activity, breakpointName, 3);
            loader.scheduleRequest(activity, task);
            return;
        }

        //set up from cache and request what is missing
        Breakpoint breakpoint = PromotionLoader.findDockBreakpoint(activity, breakpointName, requests);

        SdkCore.getInstance();
        Map pendingDocks = SdkCore.getDockManager().pendingDocks;
        String dockKey = DockManager.buildDockKey(activity);
        // A pending-dock entry of false under the activity key plus the requested name means the
        // dock is set up from cache with no follow-up request, even if the fallback lookup listed
        // missing names.
        if (breakpoint != null && breakpoint.promotion != null && pendingDocks.containsKey(dockKey + breakpointName)
                && !(Boolean) pendingDocks.get(dockKey + breakpointName)) {
            loader.setupDock(breakpoint, activity);
            return;
        }
        if (breakpoint != null && breakpoint.promotion != null) {
            StringBuilder stringbuilder1 = new StringBuilder("Dock promotion [");
            stringbuilder1.append(breakpointName);
            stringbuilder1.append("] setup from cache.");
            // The breakpoint set up here may be a fallback such as _default_grid rather than the
            // requested name.
            loader.setupDock(breakpoint, activity);
        }
        if (requests.size() > 0) {
            StringBuilder stringbuilder2 = new StringBuilder("Loading dock promotion [");
            stringbuilder2.append(breakpointName);
            stringbuilder2.append("] ...");
            loader.requestMultiPromotions(activity, requests);
        }
    }
}
