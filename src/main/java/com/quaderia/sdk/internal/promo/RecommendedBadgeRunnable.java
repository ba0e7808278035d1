/*
 * Enqueues a RecommendedAppsBadgeTask for the captured set of tracking ids, on whichever thread
 * executes the runnable.
 */
package com.quaderia.sdk.internal.promo;

import com.quaderia.sdk.internal.network.RequestQueue;
import com.quaderia.sdk.internal.network.tasks.RecommendedAppsBadgeTask;

import java.util.Set;

public final class RecommendedBadgeRunnable implements Runnable {
    final Set trackingIds;
    final PromotionLoader loader;

    public RecommendedBadgeRunnable(PromotionLoader outer, Set ids) {
        loader = outer;
        trackingIds = ids;
    }

    @Override
    public final void run() {
        RecommendedAppsBadgeTask recommendedAppsBadgeTask = new RecommendedAppsBadgeTask(trackingIds);
        RequestQueue.getInstance().enqueue(recommendedAppsBadgeTask);
    }
}
