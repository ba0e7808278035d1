package com.quaderia.sdk.internal.recommendedapps;

import android.content.Context;

import com.quaderia.sdk.internal.promo.model.RecommendedAppsPromotion;

public final class RecommendedAppsConfig {

    public boolean animated;

    public boolean cached;
    public final Context context;
    /**
     * Captured once at construction, so a later display change is not reflected.
     */
    public final float density;
    public int maxItems;
    public RecommendedAppsPromotion promotion;

    public RecommendedAppsConfig(Context _context, boolean _animated, boolean _cached, int _maxItems) {
        context = _context;
        density = _context.getResources().getDisplayMetrics().density;
        animated = _animated;
        cached = _cached;
        maxItems = _maxItems;
    }

}
