/*
 * Checks the install button of the first recommended card. It must start a view intent for the
 * app's store page. It must also report a click to /promo_click carrying the card's tracking id,
 * the breakpoint, the promotion's tracking id, and the same presentedTime as the earlier present
 * report.
 */
package com.quaderia.sdk.internal.recommendedapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quaderia.sdk.promotion.PromotionActivity;
import com.quaderia.stub.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecommendedAppsInstallTest extends RecommendedAppsScreen {

    @Test
    public void installButtonOpensTheStoreAndReportsTheClick() throws Exception {
        // installStore runs before the screen opens, so it is already in place when the card is
        // clicked.
        installStore();
        PromotionActivity activity = openRecommendedApps();
        // Waiting for the present report first supplies the presentedTime that the click must
        // echo.
        Backend.Recorded present = backend.awaitRequest("/promo_present", 5000);
        assertNotNull("promo_present", present);

        card(0).installButton.performClick();

        // Robolectric records the start rather than opening the store, so the intent can be
        // inspected.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertNotNull("store intent", store);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.quaderia.apps.trailmap",
                store.getDataString());
        Backend.Recorded click = backend.awaitRequest("/promo_click", 5000);
        assertNotNull("promo_click", click);
        JSONObject body = click.json();
        assertEquals("rec-trailmap", body.getString("tracking"));
        assertEquals(BREAKPOINT, body.getString("breakpoint"));
        assertEquals("promo-recommended-weekly", body.getString("promotionTracking"));
        assertEquals(204, click.status);
        // Equal presentedTime values tie the click to this presentation of the screen.
        assertEquals(present.json().getLong("presentedTime"), body.getLong("presentedTime"));
    }
}
