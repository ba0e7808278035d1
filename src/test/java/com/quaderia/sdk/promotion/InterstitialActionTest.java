/*
 * Checks that tapping the interstitial's action button starts a VIEW intent for the product's Play
 * Store link, and that a /promo_click report then reaches the stub backend. The report must name
 * the promotion tracking id and the breakpoint, and carry installed true once a store app is
 * registered.
 */
package com.quaderia.sdk.promotion;

import static com.quaderia.sdk.promotion.InterstitialPromotionTest.first;
import static com.quaderia.sdk.promotion.InterstitialPromotionTest.openInterstitial;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import com.quaderia.sdk.test.SdkTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InterstitialActionTest extends SdkTestSupport {

    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.quaderia.games.skyrun";

    @Test
    public void actionButtonOpensTheStoreAndReportsTheClick() throws Exception {
        // The store activity must be registered before the tap, because the click report's
        // installed flag is asserted true below.
        installStore();

        PromotionActivity promo = openInterstitial(startHost(), backend);
        // first walks the decor view depth-first, so the first Button found in that order is taken
        // as the action button.
        first(promo.getWindow().getDecorView(), Button.class).performClick();

        Intent started = shadowOf(promo).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(STORE_URL, started.getDataString());
        // Waits up to 5000 ms for the report. The backend records a request only after it has sent
        // its answer, so a recorded request already has its status.
        JSONObject click = backend.awaitRequest("/promo_click", 5000).json();
        assertEquals("promo-interstitial-skyrun", click.getString("promotionTracking"));
        assertEquals("interstitial_bp", click.getString("breakpoint"));
        assertTrue(click.getBoolean("installed"));
    }
}
