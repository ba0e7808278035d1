/*
 * Tracks promotion docks by key and drives their show, hide, dismiss and update steps. show and
 * hide flip the dock's shown flag and start its slide animation, or store the animation until the
 * dock has views. update swaps in a new breakpoint of the same promotion type, then refreshes the
 * badge for recommended-apps promotions or posts a PromotionDockUpdate for the rest. shownTimes
 * keeps, per placement, the last time a dock was reported or rendered.
 */
package com.quaderia.sdk.internal.promo.dock;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.Promotion;
import com.quaderia.sdk.internal.promo.model.RecommendedAppsPromotion;
import com.quaderia.sdk.internal.utils.concurrent.TaskExecutor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class DockManager {


    /**
     * Docks keyed by placement id; buildDockKey gives the key looked up for an activity.
     */
    public Map docks;
    public Map pendingDocks;
    /**
     * Placement id to wall-clock millis of the last presentation report or render.
     */
    public Map shownTimes;
    
    
    public DockManager() {
        docks = new HashMap();
        pendingDocks = new HashMap();
        shownTimes = new HashMap();
    }

    /**
     * Joins package name and local class name with no separator; a NullPointerException from the
     * class name lookup falls back to a fixed marker string.
     */
    public static String buildDockKey(Activity activity) {
        String pkg = activity.getPackageName();
        String name;
        try {
            name = activity.getLocalClassName();
        } catch (NullPointerException e) {
            name = "NPR";
        }

        return pkg + name;
    }

    public final PromotionDock getDock(Activity activity) {

        return (PromotionDock) docks.get(buildDockKey(activity));

    }

    public final PromotionDock getDock(String placementId) {

        return (PromotionDock) docks.get(placementId);

    }

    public final void removeDock(String placementId) {

        // Dismissing first closes the popup while the dock can still be found by id.
        dismiss(placementId);
        docks.remove(placementId);
    }

    /**
     * The dock stays in the map; only its flags are cleared and its popup closed. A dock without
     * views returns early.
     */
    public final void dismiss(String placementId) {

        PromotionDock dock = (PromotionDock) docks.get(placementId);
        if(dock == null || dock.getView() == null)
            return;

        dock.layoutReady = false;
        dock.visible = false;
        if(dock.popup != null)
            dock.popup.dismiss();

    }

    public final void show(String placementId, int animation, boolean initialAnimation) {

        PromotionDock dock = getDock(placementId);

        if(dock == null)
            return;

        // The presentation is reported only on a real transition: the dock has views, is not yet
        // shown, and the caller asked for the initial animation.
        if(dock.getView() != null && !dock.shown) {

            if(initialAnimation) {

                long millis = System.currentTimeMillis();
                // once animation is set to show, we register the view time
                SdkCore.getInstance();
                SdkCore.getPromotionManager().reportPresentation(dock.breakpoint, millis, new HashSet());

                // remember when the dock was shown for this placement
                shownTimes.put(placementId, millis);

            }

        }

        if(dock.shown) // already shown
            return;

        dock.shown = true;

        // Without a root view the animation type is kept so it can run once the views exist.
        if(dock.views != null && dock.views.root != null) {

            dock.animateIn(dock.views.root, animation);

        } else {

            dock.pendingAnimation = animation;

        }

    }

    public final void hide(String placementId, int animation) {

        PromotionDock dock = getDock(placementId);

        if(dock == null)
            return;

        if(!dock.shown) // already hidden
            return;

        dock.shown = false;

        if(dock.views == null || dock.views.root == null) // no views yet to animate, the flag is enough
            return;


        dock.animateOut(dock.views.root, animation);

    }

    public final void update(Context context, String placementId, Breakpoint info, boolean animate) {

        PromotionDock dock = getDock(placementId);

        if(dock == null)
            return;
        
        Promotion up = info.promotion;
        
        // A dock gets its breakpoint during setup, so a null one leaves nothing to compare the new
        // promotion with.
        if(dock.breakpoint == null) {
            Log.e("Xplode.PromotionDock", "Update was called before setup on a promotion dock.");
            return;
        }

        Promotion current = dock.breakpoint.promotion;

        // Types must match, e.g. a grid promotion cannot be replaced by a recommended-apps one.
        if(current != null && !up.getType().equals(current.getType())) {
            Log.e("Xplode.PromotionDock", "A promotion of type " + current.getType() + " cannot be updated into a promotion of type " + up.getType());
            return;
        }

        if(up instanceof RecommendedAppsPromotion) {

            // Read state is copied from the old promotion into the new one before refreshCount
            // takes the unread count from it.
            if(current != null)
                ((RecommendedAppsPromotion) up).syncReadFrom((RecommendedAppsPromotion) current);
            dock.breakpoint = info;
            dock.refreshCount(animate);

        } else {

            dock.breakpoint = info;
            // Other types restyle their views in a posted task rather than here.
            TaskExecutor.getInstance().post(new PromotionDockUpdate(dock, context, placementId));

        }

        // Copies text and colors for the new promotion; throws for types other than grid or
        // recommended apps.
        dock.setPromotion(up);

    }


}
