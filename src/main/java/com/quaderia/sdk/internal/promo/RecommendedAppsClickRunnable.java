/*
 * Enqueues a click report for a recommended-apps promotion when run. The constructor only captures
 * the values, so the report is built on whichever thread executes the runnable.
 */
package com.quaderia.sdk.internal.promo;

import com.quaderia.sdk.internal.network.RequestQueue;
import com.quaderia.sdk.internal.network.tasks.PromotionClickTask;
import com.quaderia.sdk.internal.promo.model.RecommendedAppsPromotion;

//promotion click --- recommend
public final class RecommendedAppsClickRunnable implements Runnable {
    final String name;
    final RecommendedAppsPromotion promotion;
    final boolean cache;
    final long presentedTime;
    final boolean installed;
    final String tracking;
    final PromotionLoader loader;

    public RecommendedAppsClickRunnable(PromotionLoader loader, String name, RecommendedAppsPromotion promotion,
                                        boolean cache, long presentedTime, boolean installed, String tracking) {
        this.loader = loader;
        this.name = name;
        this.promotion = promotion;
        this.cache = cache;
        this.presentedTime = presentedTime;
        this.installed = installed;
        this.tracking = tracking;
    }

    @Override
    public final void run() {
        // Unlike PromotionLoader.reportGridClick, no position is passed; installed and tracking
        // are forwarded as given.
        PromotionClickTask ct = new PromotionClickTask(name, promotion, cache, presentedTime, installed, tracking);
        RequestQueue.getInstance().enqueue(ct);
    }
}
