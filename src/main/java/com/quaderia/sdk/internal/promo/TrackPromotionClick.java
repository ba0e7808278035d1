/*
 * Enqueues a click report for an interstitial promotion when run, from values captured at
 * construction.
 */
package com.quaderia.sdk.internal.promo;

import com.quaderia.sdk.internal.network.RequestQueue;
import com.quaderia.sdk.internal.network.tasks.PromotionClickTask;
import com.quaderia.sdk.internal.promo.model.InterstitialPromotion;

//track click
public final class TrackPromotionClick implements Runnable {
    final String name;
    final InterstitialPromotion promotion;
    final boolean cache;
    final long presentedTime;
    final boolean installed;
    final PromotionLoader loader;

    public TrackPromotionClick(PromotionLoader outer, String name, InterstitialPromotion promotion,
                               boolean cache, long presentedTime, boolean installed) {
        loader = outer;
        this.name = name;
        this.promotion = promotion;
        this.cache = cache;
        this.presentedTime = presentedTime;
        this.installed = installed;
    }

    @Override
    public final void run() {
        // This click report carries neither a position nor a tracking string, unlike the grid and
        // recommended-apps click reports.
        PromotionClickTask ct = new PromotionClickTask(name, promotion, cache, presentedTime, installed);
        RequestQueue.getInstance().enqueue(ct);
    }
}
