package com.quaderia.sdk.internal.recommendedapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.quaderia.sdk.promotion.PromotionActivity;
import com.quaderia.stub.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecommendedAppsInstallTest extends RecommendedAppsScreen {

    @Test
    public void installButtonOpensTheStoreAndReportsTheClick() throws Exception {
        installStore();
        PromotionActivity activity = openRecommendedApps();

        card(0).installButton.performClick();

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
    }

    /** A store app that opens Play Store links, as on a device. */
    private static void installStore() {
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.StoreActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        filter.addDataAuthority("play.google.com", null);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        try {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
