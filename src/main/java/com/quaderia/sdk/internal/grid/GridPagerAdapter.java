/*
 * Splits a list of promo items into pages of tiles for a ViewPager, building every page up front
 * in the constructor. Each tile reports a click with its 1-based position in the whole list, then
 * opens the store. It also shows a tick once canOpenStore confirms the store can be opened. The
 * adapter itself only attaches and detaches those prebuilt pages.
 */
package com.quaderia.sdk.internal.grid;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.promo.model.GridPromotion;
import com.quaderia.sdk.internal.utils.UiUtils;
import com.quaderia.sdk.internal.utils.concurrent.TaskExecutor;
import com.quaderia.sdk.internal.views.tiles.TickTile;
import com.quaderia.sdk.internal.views.tiles.TileGrid;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public final class GridPagerAdapter extends PagerAdapter {
    final Context context;
    private final int itemsPerPage;
    private final List<PromoItem> items;
    final List<TileGrid> pages;
    final String placement;
    final GridPromotion promotion;
    final boolean fromCache;

    public GridPagerAdapter(Context context, String str, GridPromotion gridPromotion, boolean z, long j, List<PromoItem> list, int i) {
        this.context = context;
        this.items = list;
        this.promotion = gridPromotion;
        this.itemsPerPage = i;
        this.placement = str;
        this.fromCache = z;
        this.pages = new ArrayList<>();
        populatePages(j);
    }

    /**
     * i is the slot within the current page, and a new TileGrid starts whenever it wraps to 0; i2
     * is the running position. With itemsPerPage 6 and 14 items, the pages hold 6, 6 and 2 tiles,
     * and the eighth item is the second tile of page two, reported as position 8. An empty list
     * leaves no pages and a count of 0.
     */
    private void populatePages(final long j) {
        int i = 0;
        int i2 = 1;
        TileGrid tileGrid = null;
        for (final PromoItem promoItem : this.items) {
            if (i == 0) {
                tileGrid = new TileGrid(this.context);
                ViewPager.LayoutParams layoutParams = new ViewPager.LayoutParams();
                layoutParams.width = -1;
                layoutParams.height = -1;
                tileGrid.setLayoutParams(layoutParams);
                this.pages.add(tileGrid);
            }
            final TickTile tickTile = new TickTile(this.context, promoItem.title.text, promoItem.title.color, promoItem.icon);
            tileGrid.addView(tickTile);
            tileGrid.applications.add(promoItem);
            // A final copy, so each listener keeps its own position rather than the counter's
            // later value.
            final int i3 = i2;
            tickTile.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SdkCore.getInstance();
                    // The click is reported before openStore runs, and canOpenStore is evaluated
                    // again at click time rather than reusing the tick result.
                    SdkCore.getPromotionManager().reportGridClick(GridPagerAdapter.this.placement, GridPagerAdapter.this.promotion, GridPagerAdapter.this.fromCache, j, UiUtils.canOpenStore(GridPagerAdapter.this.context, promoItem.packageName, promoItem.getStoreUrl()), i3, promoItem.trackingId);
                    UiUtils.openStore(GridPagerAdapter.this.context, promoItem.packageName, promoItem.getStoreUrl());
                }
            });
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public final void run() {
                    if (UiUtils.canOpenStore(GridPagerAdapter.this.context, promoItem.packageName, promoItem.getStoreUrl())) {
                        TaskExecutor.getInstance().post(new Runnable() {
                            @Override
                            public final void run() {
                                tickTile.setTick(true);
                            }
                        });
                    }
                }
            });
            // itemsPerPage must be positive: with 0, this modulo throws ArithmeticException.
            i = (i + 1) % this.itemsPerPage;
            i2++;
        }
    }

    @Override
    public final int getCount() {
        return this.pages.size();
    }

    @Override
    public final Object instantiateItem(ViewGroup viewGroup, int i) {
        // Pages are reused rather than rebuilt: destroyItem only detaches the view, and the list
        // keeps it for the next call.
        viewGroup.addView(this.pages.get(i));
        return this.pages.get(i);
    }

    @Override
    public final void destroyItem(ViewGroup viewGroup, int i, Object obj) {
        viewGroup.removeView((View) obj);
    }

    @Override
    public final boolean isViewFromObject(View view, Object obj) {
        // The object returned by instantiateItem is the page view itself, so identity is the whole
        // test.
        return view == obj;
    }
}
