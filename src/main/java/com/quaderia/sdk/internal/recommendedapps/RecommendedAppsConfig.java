/*
 * Carries layout options for the recommended-apps screen: whether a promotion dock is shown,
 * whether it sits on top, and its height in dp. The context and its display density are captured
 * once at construction.
 */
package com.quaderia.sdk.internal.recommendedapps;

import android.content.Context;

import com.quaderia.sdk.internal.promo.model.RecommendedAppsPromotion;

public final class RecommendedAppsConfig {

    public boolean hasPromotionDock;

    public boolean isPromotionDockTop;
    public final Context context;
    public final float density;
    public int promotionDockHeightDp;
    /**
     * Not set by the constructor, so it stays null until assigned.
     */
    public RecommendedAppsPromotion promotion;

    public RecommendedAppsConfig(Context _context, boolean _hasPromotionDock, boolean _isPromotionDockTop, int _promotionDockHeightDp) {
        context = _context;
        density = _context.getResources().getDisplayMetrics().density;
        hasPromotionDock = _hasPromotionDock;
        isPromotionDockTop = _isPromotionDockTop;
        promotionDockHeightDp = _promotionDockHeightDp;
    }

}
