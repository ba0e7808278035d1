/*
 * A plain ViewPager subclass with only a context constructor, so it behaves exactly like ViewPager
 * and is created from code rather than from layout inflation.
 */
package com.quaderia.sdk.internal.views;

import android.content.Context;
import android.support.v4.view.ViewPager;

/**
 * The pager the interstitial shows its screenshots in.
 */
public class XplodeViewPager extends ViewPager {

    public XplodeViewPager(Context context) {
        super(context);
    }
}
