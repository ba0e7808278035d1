/*
 * Holder for the views of the recommended-apps screen. Every field is public and mutable, and
 * stays null until assigned.
 */
package com.quaderia.sdk.internal.recommendedapps;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaderia.sdk.internal.ui.NotificationBanner;
import com.quaderia.sdk.internal.views.recommended_apps.RecommendedAppsViewPager;

public final class RecommendedAppsViews {

    public NotificationBanner.BannerViews banner;
    public RecommendedAppsViewPager viewPager;
    public ViewGroup container;
    public FrameLayout filler;
    public RelativeLayout panel;
    public TextView poweredByView;
}
