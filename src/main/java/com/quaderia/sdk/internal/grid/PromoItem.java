package com.quaderia.sdk.internal.grid;

import com.quaderia.sdk.internal.promo.model.properties.PromotionImage;
import com.quaderia.sdk.internal.promo.model.properties.PromotionString;
import com.quaderia.sdk.internal.views.SpinnerDrawable;

/**
 * The icon is the drawable shown on the grid tile. The store URL reaches the store helpers only
 * through getStoreUrl.
 */
public final class PromoItem {
    final SpinnerDrawable icon;
    final String packageName;
    final PromotionImage image;
    private final String storeUrl;
    final PromotionString title;
    final String trackingId;

    public PromoItem(String packageName, PromotionString title, SpinnerDrawable icon, PromotionImage image, String storeUrl, String trackingId) {
        this.packageName = packageName;
        this.icon = icon;
        this.title = title;
        this.storeUrl = storeUrl;
        this.image = image;
        this.trackingId = trackingId;
    }

    /**
     * Empty and null store URLs both come back as null, so callers need to test only for null.
     */
    public final String getStoreUrl() {
        if (this.storeUrl == null || this.storeUrl.length() == 0) {
            return null;
        }
        return this.storeUrl;
    }
}
