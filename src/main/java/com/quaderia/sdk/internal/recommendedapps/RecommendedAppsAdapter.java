/*
 * Adapter for a ViewPager of recommended-app cards. Positions below apps.size() show apps. While
 * more pages exist, the extra position at apps.size() shows a loading card. Instantiating that
 * card schedules a LoadPromotionTask for the next page and keeps the view as loadingView.
 * LoadMoreTask then binds that view to the first new app, appends the page and notifies the pager.
 * markSeen flags the cards that fit on screen, and drainSeenIds collects and clears those flags.
 */
package com.quaderia.sdk.internal.recommendedapps;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.view.PagerAdapter;

import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.network.tasks.LoadPromotionTask;
import com.quaderia.sdk.internal.promo.PromotionLoader;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.RecommendedAppsPromotion;
import com.quaderia.sdk.internal.utils.UrlProvider;
import com.quaderia.sdk.internal.views.recommended_apps.RecommendedAppView;
import com.quaderia.sdk.internal.views.recommended_apps.RecommendedAppsViewPager;
import com.quaderia.sdk.promotion.PromotionActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Pages through the recommended apps; while more pages exist, the last item is a loading card
 * that requests the next page.
 */
public final class RecommendedAppsAdapter extends PagerAdapter {

    Breakpoint breakpoint;

    /**
     * Starts as a copy of the promotion's recommendations and grows as LoadMoreTask appends pages;
     * promotion.recommendations itself is not modified.
     */
    List apps;
    long presentedTime;
    /* package */ RecommendedAppsPromotion promotion;
    /* package */ PromotionActivity activity;

    /**
     * The card at index apps.size(). When LoadMoreTask binds it to the first app of the new page,
     * that app lands at the same index, so the loading card becomes that app's card.
     */
    RecommendedAppView loadingView;
    /**
     * Set while more pages exist, and cleared by LoadMoreTask on the last page, which drops the
     * trailing loading card from getCount.
     */
    boolean showLoading = true;

    RecommendedAppsViewPager viewPager;

    /**
     * showLoading is derived from the page counters: with currentPage 0 and count 3 it is true (1
     * < 3); with currentPage 2 and count 3 it is false.
     */
    public RecommendedAppsAdapter(PromotionActivity activity, RecommendedAppsPromotion promotion, 
        RecommendedAppsViewPager viewPager, long presentedTime) {
        this.activity = activity;
        this.viewPager = viewPager;
        apps = new ArrayList();
        this.promotion = promotion;
        apps.addAll(promotion.recommendations);
        // A promotion whose only or last page this is gets no loading card.
        showLoading = promotion.currentPage + 1 < promotion.count;
        this.presentedTime = presentedTime;
        breakpoint = activity.getBreakpoint();
    }

    @Override
    public final int getCount() {
        int size;
        // For example, five apps plus a loading card give a count of six.
        size = apps.size() + (showLoading ? 1 : 0);
        return size;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        RecommendedAppView view = new RecommendedAppView(activity);
        container.addView(view);
        // A next-page request is scheduled every time this position is instantiated. With
        // currentPage 0 it asks for page 1, passing the promotion's cursor.
        if (position == apps.size()) {
            SdkCore.getInstance();   // load additional promotion information for breakpoint
            PromotionLoader loader = SdkCore.getPromotionManager();
            int page = promotion.currentPage + 1;
            String url = UrlProvider.getInstance().coreUrl + "/load_promotion?breakpoint=" + breakpoint.name
                + "&page=" + page + "&cursor=" + promotion.cursor + "&type=!interstitial";
            loader.scheduleRequest(activity, new LoadPromotionTask(url, page, activity, breakpoint.name));
             loadingView = view;
             loadingView.setupLoading(activity);
        } else {
            RecommendedAppsPromotion.RecommendedApp app = (RecommendedAppsPromotion.RecommendedApp) apps.get(position);
             view.bind(activity, breakpoint.name, promotion, breakpoint.fromCache, app, presentedTime);
        }
        // The tag holds the position, so a click smooth-scrolls the pager to the card that was
        // tapped.
        view.container.setTag(position);
        view.container.setOnClickListener(new android.view.View.OnClickListener() {

            public final void onClick(View v) {
                int index = ((Integer) v.getTag()).intValue();
                viewPager.setCurrentItem(index, true);
            }
        });
        return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        boolean isView;
        // instantiateItem returns the view itself as the page key, so an identity check is enough.
        if (view == object) {
            isView = true;
        } else {
            isView = false;
        }
        return isView;
    }

    @Override
    public final float getPageWidth(int position) {
        float cardWidth;
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Width in dp is widthPixels / (densityDpi / 160). At 1080 px and 480 dpi that is 360 dp,
        // giving 285 / 360 ≈ 0.79; the result is the same for every position.
        float density = dm.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT;
        float width = dm.widthPixels / density;
        cardWidth = 285.0F / width;
        return cardWidth;
    }

    public final void markSeen(int position) {
        float cardWidth = getPageWidth(position);
        // The number of whole cards on screen. At 0.79 that is (int) 1.26 = 1, and a 600 dp screen
        // gives 285 / 600 = 0.475, so 2. Below 285 dp the result is 0 and nothing is marked.
        int nb = (int)(1.0F / cardWidth);
        // The size bound keeps the loading card out of the loop.
        for (int i = position; i < position + nb && i < apps.size(); i++) {
            RecommendedAppsPromotion.RecommendedApp app = (RecommendedAppsPromotion.RecommendedApp) apps.get(i);
            app.read = true;
            app.seen = true;
        }

    }

    /**
     * Returns the ids of apps whose seen flag is set, and clears each flag so a second call
     * returns only newly set ones.
     */
    public final Set drainSeenIds() {
        // Only seen is reset and read is left set. Because the result is a Set, duplicate tracking
        // ids are collapsed.
        Set result = new HashSet();
        for (Iterator iterator = apps.iterator(); iterator.hasNext();) {
            RecommendedAppsPromotion.RecommendedApp app = (RecommendedAppsPromotion.RecommendedApp)iterator.next();
            if (app.seen) {
                result.add(app.target.trackingId);
                app.seen = false;
            }
        }

        return result;
    }


}
