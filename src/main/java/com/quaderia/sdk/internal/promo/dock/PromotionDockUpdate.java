/*
 * Restyles a dock's views from its text, color and image fields, as a task posted by
 * DockManager.update for promotions other than recommended apps. Tablets get a rounded background,
 * phones a flat color; the click area's background must be a DockBackground, which is recolored to
 * the text color and told which edge the dock sits on. It then records the render time in
 * shownTimes, replacing any time stored when the dock was shown.
 */
package com.quaderia.sdk.internal.promo.dock;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.ui.NotificationBanner;
import com.quaderia.sdk.internal.utils.UiUtils;
import com.quaderia.sdk.internal.views.DockBackground;

final class PromotionDockUpdate implements Runnable {

    final PromotionDock dock;
    final Context context;
    final String placementId;

    PromotionDockUpdate(PromotionDock dock, Context context, String placementId) {
        this.dock = dock;
        this.context = context;
        this.placementId = placementId;
    }


    @Override
    public final void run() {
        // The dock's views must be set before this task runs.
        if (UiUtils.isTablet(context))
            dock.roundCorners(dock.views.root, dock.backgroundColor);
        else
            dock.views.root.setBackgroundColor(dock.backgroundColor);

        dock.views.titleView.setTextColor(dock.textColor);
        dock.views.titleView.setText(dock.text);

        DockBackground background = (DockBackground) dock.views.clickArea.getBackground();
        background.atBottom = !dock.atTop;
        background.color = dock.textColor;
        background.invalidateSelf();

        // Without a promotion image the built-in icon, sized by bannerHeightDp, is used.
        if (dock.image != null) {
            PromotionDock.loadImage(context, dock.views.iconView, dock.image);
        } else {
            Drawable icon = NotificationBanner.createIcon(context, dock.bannerHeightDp);
            dock.views.iconView.setImageDrawable(icon);
        }

        // remember when the dock was rendered for this placement
        long millis = System.currentTimeMillis();
        SdkCore.getInstance();
        SdkCore.getDockManager().shownTimes.put(placementId, millis);

    }


}
