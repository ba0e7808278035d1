/*
 * Opens recommended apps, pages through the first three cards, then closes the screen by tapping
 * outside its panel. After the activity is torn down, the SDK must report the cards that were seen
 * to /recommended_apps_badge. It must also tell the host through its onPromotionClosed callback.
 */
package com.quaderia.sdk.internal.recommendedapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quaderia.sdk.example.ExampleHostActivity;
import com.quaderia.sdk.promotion.PromotionActivity;
import com.quaderia.stub.backend.Backend;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RecommendedAppsCloseTest extends RecommendedAppsScreen {

    @Test
    public void tapOutsideClosesAndLeavingSendsTheSeenCardsToTheBadge() throws Exception {
        PromotionActivity activity = openRecommendedApps();
        // Paging to positions 1 and 2 shows the second and third cards. With the first card, shown
        // on open, that gives the three tracking ids expected below.
        pageTo(1);
        pageTo(2);

        outsideThePanel(activity).performClick();
        assertTrue(activity.isFinishing());
        // The tap only marks the activity finishing; the controller then drives pause, stop and
        // destroy so that leaving runs in full.
        screen.pause().stop().destroy();

        Backend.Recorded badge = backend.awaitRequest("/recommended_apps_badge", 5000);
        assertNotNull("recommended_apps_badge", badge);
        JSONArray list = badge.json().getJSONArray("trackingList");
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < list.length(); i++) {
            seen.add(list.getString(i));
        }
        assertEquals(new HashSet<>(Arrays.asList("rec-trailmap", "rec-bubblepop", "rec-habitloop")), seen);
        // The recorded request carries the status the backend answered with.
        assertEquals(200, badge.status);
        waitFor("onPromotionClosed",
                () -> ExampleHostActivity.calls.contains("onPromotionClosed:" + BREAKPOINT));
    }

    /** The space the panel leaves on the screen: the root's child besides the panel. */
    private static View outsideThePanel(PromotionActivity activity) {
        // The content frame's first child is the screen's root layout; its FrameLayout child is
        // taken as the space around the panel.
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof FrameLayout) {
                return root.getChildAt(i);
            }
        }
        throw new AssertionError("no space outside the panel");
    }
}
