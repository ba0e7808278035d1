/*
 * Checks the paging of recommended apps. Page one shows five cards plus a loading card. Moving
 * onto the loading card loads the next page with a cursor and replaces the loading card with five
 * more cards. A second screen is then opened for the breakpoint with its promotion count set to 1;
 * it must show no loading card and load nothing more. pageLoads filters the backend log down to
 * paged loads.
 */
package com.quaderia.sdk.internal.recommendedapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;

import com.quaderia.sdk.internal.promo.PromotionLoader;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.RecommendedAppsPromotion;
import com.quaderia.sdk.internal.views.recommended_apps.RecommendedAppView;
import com.quaderia.sdk.internal.views.recommended_apps.RecommendedAppsViewPager;
import com.quaderia.sdk.promotion.PromotionActivity;
import com.quaderia.stub.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecommendedAppsPagingTest extends RecommendedAppsScreen {

    @Test
    public void pagingToTheLoadingCardAppendsPageTwoAndDropsTheLoadingCard() throws Exception {
        openRecommendedApps();
        // 6 is the five cards of page one plus the loading card at position 5.
        assertEquals(6, pager.getAdapter().getCount());

        // Position 5 is the loading card, and moving onto it is what asks for the next page.
        pageTo(5);
        waitFor("page 2 requested", () -> !pageLoads().isEmpty());
        Backend.Recorded load = pageLoads().get(0);
        assertEquals(BREAKPOINT, load.param("breakpoint"));
        // The second page is requested as page "1", so page numbers count from 0.
        assertEquals("1", load.param("page"));
        assertNotNull(load.param("cursor"));
        assertEquals(200, load.status);

        // 10 is the five cards of page one plus five from page two at positions 5 to 9, with the
        // loading card gone.
        waitFor("page 2 appended", () -> pager.getAdapter().getCount() == 10);
        assertEquals("Math Duel", card(5).titleView.getText().toString());
        pageTo(9);
        assertEquals("Card Castle", card(9).titleView.getText().toString());
        // Every card in the tree, not only the current one, must show its install button, so none
        // of them is a leftover loading card.
        for (RecommendedAppView card : find(pager, RecommendedAppView.class)) {
            assertEquals(View.VISIBLE, card.installButton.getVisibility());
        }
        // Still one paged load: reaching position 9, the last, asks for no further page.
        assertEquals(1, pageLoads().size());

        // a promotion of a single page shows no loading card and asks for no further page
        Breakpoint breakpoint = PromotionLoader.getBreakpoint(screen.get(), BREAKPOINT);
        ((RecommendedAppsPromotion) breakpoint.promotion).count = 1;
        Intent single = new Intent(screen.get().getIntent()).putExtra("p", breakpoint);
        PromotionActivity singleScreen = Robolectric.buildActivity(PromotionActivity.class, single).setup().get();
        RecommendedAppsViewPager singlePager = find(singleScreen.getWindow().getDecorView(), RecommendedAppsViewPager.class).get(0);
        // 5 is page one's cards with no loading card after them.
        assertEquals(5, singlePager.getAdapter().getCount());
        // With no request to await, a short sleep gives a stray page load time to reach the
        // backend before the count is checked.
        Thread.sleep(300);
        assertEquals(1, pageLoads().size());
    }

    private List<Backend.Recorded> pageLoads() {
        List<Backend.Recorded> loads = new ArrayList<>();
        for (Backend.Recorded r : backend.requests("/load_promotion")) {
            // Only /load_promotion requests that carry a page parameter are counted; requests
            // without it are left out.
            if (r.param("page") != null) {
                loads.add(r);
            }
        }
        return loads;
    }
}
