/*
 * Holds references to the views PromoViewBuilder creates, so callers can fill and update them
 * later without searching the view tree. The builder assigns each one as it creates it.
 */
package com.quaderia.sdk.internal.grid;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v4.view.ViewPager;
import com.quaderia.sdk.internal.ui.NotificationBanner;
import com.quaderia.sdk.internal.views.CirclePageIndicator;

public final class PromoViewHolder {
    public Button actionButton;
    public NotificationBanner.BannerViews dockBanner;
    public ImageView backgroundImage;
    public ViewGroup contentLayout;
    public CirclePageIndicator footerPageIndicator;
    public ImageView footerLogo;
    /**
     * The two build methods read headerLayout and pagerContainer for each other's layout rules, so
     * the one needed must be set before the second build call.
     */
    public RelativeLayout headerLayout;
    public ImageView logoImage;
    public NotificationBanner.BannerViews banner;
    public LinearLayout pagerContainer;
    public TextView poweredByLabel;
    public ViewGroup topContainer;
    public TextView titleText;
    public ViewPager viewPager;

    public PromoViewHolder() {
    }
}
