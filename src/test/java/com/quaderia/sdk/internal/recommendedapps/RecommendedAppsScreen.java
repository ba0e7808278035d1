/*
 * Holds the state that the recommended-apps tests share. openRecommendedApps fills screen and
 * pager, and pageTo and card read through pager, so openRecommendedApps must be called first. find
 * walks a view tree depth first and returns every view of a given type.
 */
package com.quaderia.sdk.internal.recommendedapps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.quaderia.sdk.Xplode;
import com.quaderia.sdk.internal.views.recommended_apps.RecommendedAppView;
import com.quaderia.sdk.internal.views.recommended_apps.RecommendedAppsViewPager;
import com.quaderia.sdk.promotion.PromotionActivity;
import com.quaderia.sdk.test.SdkTestSupport;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the catalog's recommended-apps breakpoint from the example host, as an app does it, and
 * finds the cards on the screen. Each job's test class runs in a JVM of its own (one backend and
 * one SDK initialization per class).
 */
abstract class RecommendedAppsScreen extends SdkTestSupport {
    /**
     * The breakpoint every test here opens, and that the backend reports are checked against.
     */
    static final String BREAKPOINT = "recommended_bp";

    /**
     * Controller of the open screen; tests use it to drive the lifecycle, for example through
     * pause, stop and destroy.
     */
    ActivityController<PromotionActivity> screen;
    /**
     * The first RecommendedAppsViewPager in the screen's decor view, set when the screen opens.
     */
    RecommendedAppsViewPager pager;

    /** Starts the host, shows the breakpoint and starts the PromotionActivity the SDK asks for. */
    PromotionActivity openRecommendedApps() {
        final Activity hostActivity = startHost();
        // Waits for the prefetch, so the breakpoint is already cached when it is shown.
        waitFor("breakpoints cached", () -> Xplode.isPromotionCached(BREAKPOINT));
        Xplode.showPromotion(hostActivity, BREAKPOINT);
        final Intent[] started = new Intent[1];
        // The lambda both polls and keeps the intent, because getNextStartedActivity removes it
        // from the queue.
        waitFor("PromotionActivity started",
                () -> (started[0] = shadowOf(hostActivity).getNextStartedActivity()) != null);
        screen = Robolectric.buildActivity(PromotionActivity.class, started[0]).setup();
        pager = find(screen.get().getWindow().getDecorView(), RecommendedAppsViewPager.class).get(0);
        return screen.get();
    }

    /** Moves the pager to the position and lays it out. */
    void pageTo(int position) {
        // Passing false turns off smooth scrolling, so the move does not depend on animation
        // frames.
        pager.setCurrentItem(position, false);
        // Polls until the pager reports the new position.
        waitFor("page " + position, () -> pager.getCurrentItem() == position);
    }

    /** The card the pager shows at this position. */
    RecommendedAppView card(int position) {
        // A card is found by its container's tag, which holds the position as an Integer.
        // Integer.valueOf(...).equals compares values, so a null or non-Integer tag never matches.
        for (RecommendedAppView card : find(pager, RecommendedAppView.class)) {
            if (Integer.valueOf(position).equals(card.container.getTag())) {
                return card;
            }
        }
        // Only cards currently in the view tree can be found; any other position throws.
        throw new AssertionError("no card at position " + position);
    }

    /**
     * Collects every view of the type: the view itself first, then its descendants depth first.
     */
    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
