package com.quaderia.sdk.internal.recommendedapps;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaderia.sdk.internal.ui.NotificationBanner;
import com.quaderia.sdk.internal.views.recommended_apps.RecommendedAppsViewPager;

/**
 * Plain holder with no constructor; every field stays null until assigned by its user.
 */
public final class RecommendedAppsViews {

    public NotificationBanner.BannerViews holder;
    public RecommendedAppsViewPager viewPager;
    public ViewGroup container;
    public FrameLayout frame;
    public RelativeLayout layout;
    public TextView titleView;
}
