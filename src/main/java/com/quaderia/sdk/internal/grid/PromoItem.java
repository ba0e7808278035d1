package com.quaderia.sdk.internal.grid;

import com.quaderia.sdk.internal.promo.model.properties.PromotionImage;
import com.quaderia.sdk.internal.promo.model.properties.PromotionString;
import com.quaderia.sdk.internal.views.SpinnerDrawable;

/**
 * The badge is the drawable shown on the grid tile. The subtitle reaches the store helpers only
 * through getSubtitle.
 */
public final class PromoItem {
    final SpinnerDrawable badge;
    final String id;
    final PromotionImage image;
    private final String subtitle;
    final PromotionString title;
    final String trackingId;

    public PromoItem(String str, PromotionString promotionString, SpinnerDrawable spinnerDrawable, PromotionImage promotionImage, String str2, String str3) {
        this.id = str;
        this.badge = spinnerDrawable;
        this.title = promotionString;
        this.subtitle = str2;
        this.image = promotionImage;
        this.trackingId = str3;
    }

    /**
     * Empty and null subtitles both come back as null, so callers need to test only for null.
     */
    public final String getSubtitle() {
        if (this.subtitle == null || this.subtitle.length() == 0) {
            return null;
        }
        return this.subtitle;
    }
}
