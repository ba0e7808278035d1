/*
 * Opens the recommended-apps screen and checks each of the five cards on page one. For each card
 * it checks the title, a description built from the title, the install label, and the badge text,
 * which is either a trending rank or a sponsored tag. It ends by checking the /promo_present
 * report for the breakpoint.
 */
package com.quaderia.sdk.internal.recommendedapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.quaderia.sdk.internal.views.recommended_apps.RecommendedAppView;
import com.quaderia.stub.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecommendedAppsTest extends RecommendedAppsScreen {

    @Test
    public void showPromotionOpensThePanelWithACardPerAppOfPageOne() throws Exception {
        openRecommendedApps();

        // Title and badge for each position. A trending rank is the card's place counted from 1,
        // so index 2 shows "3 TRENDING", and indexes 1 and 3 are sponsored.
        String[][] page1 = {
                {"Trail Map", "1 TRENDING"}, {"Bubble Pop", "SPONSORED"}, {"Habit Loop", "3 TRENDING"},
                {"Retro Rally", "SPONSORED"}, {"Plant Pal", "5 TRENDING"}};
        for (int i = 0; i < page1.length; i++) {
            // Each card is paged to before it is read, since card() finds only cards that are in
            // the pager's tree.
            pageTo(i);
            RecommendedAppView card = card(i);
            assertEquals(page1[i][0], card.titleView.getText().toString());
            assertEquals(page1[i][0] + ": a small app picked for you.", card.descriptionView.getText().toString());
            assertEquals("Get", card.installButton.getText().toString());
            assertEquals(page1[i][1], card.badge.getText().toString());
        }
        Backend.Recorded present = backend.awaitRequest("/promo_present", 5000);
        assertNotNull("promo_present", present);
        assertEquals(BREAKPOINT, present.json().getString("breakpoint"));
        assertEquals("promo-recommended-weekly", present.json().getString("promotionTracking"));
        // The recorded status is the one the backend answered the present report with.
        assertEquals(204, present.status);
    }
}
