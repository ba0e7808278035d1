/*
 * Checks both ways out of the grid promotion, the back key and a tap on the banner. Each must
 * first slide the top container down by its own height, then finish the screen and tell the host
 * listener it closed. After the first close, the presentation report must list only the apps
 * actually shown. slidIn and assertSlidOutAndClosed advance the paused main looper by half a
 * second so the slide animations can finish.
 */
package com.quaderia.sdk.internal.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quaderia.sdk.example.ExampleHostActivity;
import com.quaderia.sdk.promotion.PromotionActivity;
import com.quaderia.sdk.test.SdkTestSupport;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** A JVM of its own: the SDK is initialized once per JVM against this test's backend. */
@RunWith(RobolectricTestRunner.class)
public class GridPromotionCloseTest extends SdkTestSupport {

    @Test
    public void backOrTheBannerSlidesTheGridOutAndLeavingReportsTheShownApps() throws Exception {
        ActivityController<PromotionActivity> controller = GridPromotionTest.showGrid(startHost());
        GridPromotionPresenter presenter = slidIn(controller.get());

        // Jumping straight to the third page leaves the second page unseen, which the report below
        // must reflect.
        presenter.views.viewPager.setCurrentItem(2);
        controller.get().onBackPressed();
        assertSlidOutAndClosed(controller.get(), presenter);

        controller.pause().stop().destroy();
        waitFor("promo_present", () -> !backend.requests("/promo_present").isEmpty());
        JSONArray list = backend.requests("/promo_present").get(0).json().getJSONArray("trackingList");
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < list.length(); i++) {
            shown.add(list.getString(i));
        }
        // the featured product, the first page and the selected third page; not the skipped second one
        assertEquals(new HashSet<>(Arrays.asList("app-dragonharbor", "app-blockbuilder", "app-pocketchef",
                "app-starcourier", "app-tinytactics", "app-cloudnotes", "app-fishfrenzy")), shown);

        // Cleared so the second close is proven by a new onPromotionClosed record.
        ExampleHostActivity.calls.clear();
        controller = GridPromotionTest.showGrid(host.get());
        presenter = slidIn(controller.get());
        presenter.views.banner.clickArea.performClick();
        assertSlidOutAndClosed(controller.get(), presenter);
    }

    private static GridPromotionPresenter slidIn(PromotionActivity promo) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        GridPromotionPresenter presenter = ReflectionHelpers.getField(promo, "lifecycleHandler");
        // A translation of 0 means the grid has fully slid in.
        assertEquals(0f, presenter.views.topContainer.getTranslationY(), 0f);
        return presenter;
    }

    private static void assertSlidOutAndClosed(PromotionActivity promo, GridPromotionPresenter presenter) {
        // The screen must not be finishing right after the close request, only once the slide-out
        // has run.
        assertFalse(promo.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A translation equal to the container's height, within one pixel, means the grid has slid
        // fully out of view.
        assertEquals(presenter.views.topContainer.getHeight(), presenter.views.topContainer.getTranslationY(), 1f);
        assertTrue(promo.isFinishing());
        waitFor("onPromotionClosed", () -> ExampleHostActivity.calls.contains("onPromotionClosed:grid_bp"));
    }
}
