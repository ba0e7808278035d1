package com.quaderia.sdk.internal.recommendedapps;

import com.quaderia.sdk.internal.promo.model.RecommendedAppsPromotion;

import java.util.List;

/**
 * Appends a newly loaded page of recommended apps to the adapter.
 */
final class LoadMoreTask implements Runnable {

    final RecommendedAppsAdapter adapter;
    final RecommendedAppsPromotion promotion;
    final List apps;

    LoadMoreTask(RecommendedAppsAdapter adapter, RecommendedAppsPromotion promotion, List apps) {
        this.adapter = adapter;
        this.promotion = promotion;
        this.apps = apps;
    }

    @Override
    public final void run() {
        // On the last page the loading card is dropped before notifyDataSetChanged, so the pager
        // sees the shorter count.
        if (promotion.currentPage + 1 == promotion.count) {
            adapter.showLoading = false;   // stop loading
        }
        // The page must hold at least one app, since get(0) throws on an empty list.
        RecommendedAppsPromotion.RecommendedApp app = (RecommendedAppsPromotion.RecommendedApp) apps.get(0);
        adapter.loadingView.bind(adapter.activity, adapter.breakpoint.name, adapter.promotion, adapter.breakpoint.fromCache,
            app, adapter.presentedTime);
        // Appended after binding, so the old loading slot now shows apps.get(0) from this page.
        adapter.apps.addAll(apps);
        adapter.notifyDataSetChanged();
    }
}
