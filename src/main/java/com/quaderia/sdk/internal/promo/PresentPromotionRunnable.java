/*
 * Presents a breakpoint's promotion as a full-screen activity and then asks for a refreshed copy.
 * run is executed on the TaskExecutor via PromotionLoader.showPromotion. It rolls the frequency,
 * and stops when another promotion is showing or a listener declines. Otherwise it posts the
 * activity launch and then, on the same thread, queues a reload through requestMultiPromotions.
 * The reload is queued whether or not the posted launch finds a promotion.
 */
package com.quaderia.sdk.internal.promo;

import android.app.Activity;
import android.content.Intent;

import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.properties.BreakpointSettings;
import com.quaderia.sdk.internal.requests.Tracker;
import com.quaderia.sdk.internal.promo.dock.DockManager;
import com.quaderia.sdk.internal.promo.dock.PromotionDock;
import com.quaderia.sdk.internal.utils.Placeholder;
import com.quaderia.sdk.internal.utils.concurrent.TaskExecutor;
import com.quaderia.sdk.promotion.PromotionActivity;

import java.util.HashMap;
import java.util.Map;

final class PresentPromotionRunnable implements Runnable {
    final Breakpoint breakpoint;
    /**
     * Set from showPromotion's allowUnspecified; skips the frequency roll and raises the reload
     * type from 1 to 4.
     */
    final boolean forced;
    final Activity activity;
    final PromotionLoader loader;

    PresentPromotionRunnable(PromotionLoader _loader, Breakpoint _breakpoint, boolean _forced, Activity _activity) {
        loader = _loader;
        breakpoint = _breakpoint;
        forced = _forced;
        activity = _activity;
    }

    @Override
    public final void run() {
        BreakpointSettings settings = breakpoint.settings;
        new Placeholder();

        //Should show; without settings there is no frequency to roll against
        if (settings != null && PromotionLoader.shouldSkipByChance(settings.frequency, forced))
            return;

        if (SdkCore.getInstance().promotionShowing) {
            StringBuilder stringbuilder = new StringBuilder("Ignoring presentation of promotion ");
            stringbuilder.append(breakpoint.name);
            stringbuilder.append(" - another promotion is displayed.");
            return;
        }

        SdkCore.getInstance();
        if (!SdkCore.getListenerRegistry().notifyPromotionPresent(breakpoint.name))
            return;

        TaskExecutor.getInstance().post(new Runnable() {
            @Override
            public final void run() {
                if (breakpoint.promotion == null) {
                    return;
                }
                Intent intent = new Intent(activity, PromotionActivity.class);
                SdkCore.getInstance();
                boolean hasPromotionDock;
                DockManager dockManager = SdkCore.getDockManager();
                String name = breakpoint.name;
                PromotionDock currentDock = (PromotionDock) dockManager.docks.get(DockManager.buildDockKey(activity));
                // The dock extras are only added when this activity's dock holds the same
                // breakpoint name that is being presented.
                if (currentDock != null && currentDock.breakpoint != null && currentDock.breakpoint.name.equals(name))
                    hasPromotionDock = true;
                else
                    hasPromotionDock = false;

                if (hasPromotionDock) {
                    long presentedTime;
                    SdkCore.getInstance();
                    PromotionDock dock = SdkCore.getDockManager().getDock(activity);
                    SdkCore.getInstance();
                    Map shownTimes = SdkCore.getDockManager().shownTimes;
                    // Falls back to the current time when no shown time is stored under the bare
                    // activity dock key, so p_present is always set whenever has_p is.
                    if (shownTimes.containsKey(DockManager.buildDockKey(activity)))
                        presentedTime = ((Long) shownTimes.get(DockManager.buildDockKey(activity))).longValue();
                    else
                        presentedTime = System.currentTimeMillis();

                    intent.putExtra("p_present", presentedTime);
                    intent.putExtra("has_p", true);
                    intent.putExtra("p_top", dock.atTop);
                }
                intent.putExtra("c_activity", DockManager.buildDockKey(activity));
                intent.putExtra("p", breakpoint);
                // SINGLE_TOP reuses a PromotionActivity already at the top of the task instead of
                // stacking a second one; overridePendingTransition(0, 0) below removes the launch
                // animation.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                BusHolder.getBus().post(new Tracker.ScreenName(breakpoint.name));
                activity.startActivity(intent);
                activity.overridePendingTransition(0, 0);

            }

        });

        Map requests = new HashMap();
        // With hash checking on, cached breakpoints picked by findCachedBreakpoints are reloaded
        // together with this one.
        if (settings != null && settings.checkForContentHashMatchOnPresent)
            requests = PromotionLoader.findCachedBreakpoints(activity, settings.hash);

        // Example: settings null gives {name: 1}; forced with reloadOnPresent gives {name: 4},
        // overwriting any type the hash scan put under the same name.
        if (requests.size() > 0 || settings == null || settings.reloadOnPresent) {
            requests.put(breakpoint.name, forced ? 4 : 1);
            loader.requestMultiPromotions(activity, requests);
        }
    }

}
