/*
 * A plain ViewPager subclass with only a context constructor. It adds no behaviour to ViewPager
 * and is built from code rather than inflated from layout.
 */
package com.quaderia.sdk.internal.views.recommended_apps;

import android.content.Context;
import android.support.v4.view.ViewPager;

/**
 * The pager the recommended apps are shown in, several cards per screen.
 */
public class RecommendedAppsViewPager extends ViewPager {

    public RecommendedAppsViewPager(Context context) {
        super(context);
    }
}
