/*
 * Taps a dock set up for the recommended-apps breakpoint and checks that the tap starts
 * PromotionActivity with that breakpoint in the intent. It then checks the unread-count badge on
 * the bar. The count appears after the reload that follows the tap, and it is hidden once an
 * update runs with every recommendation in the dock's promotion marked read and seen.
 */
package com.quaderia.sdk.internal.promo.dock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.quaderia.sdk.Xplode;
import com.quaderia.sdk.example.ExampleHostActivity;
import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.promo.PromotionLoader;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.RecommendedAppsPromotion;
import com.quaderia.sdk.promotion.PromotionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromotionDockTapTest extends DockScreen {

    @Test
    public void aTapOpensTheDocksPromotionAndARecommendedDockShowsItsUnreadCount() {
        ExampleHostActivity activity = setUpDock("recommended_bp");
        Xplode.showPromotionDock(activity, 0);
        waitFor("dock shown", () -> Xplode.isPromotionDockVisible(activity));

        tapDock();
        // A one-element array lets the lambda keep the intent it took. getNextStartedActivity
        // removes the intent from the queue, so it can be taken only once.
        Intent[] started = new Intent[1];
        waitFor("PromotionActivity started",
                () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(PromotionActivity.class.getName(), started[0].getComponent().getClassName());
        // The intent carries the whole Breakpoint as a parcelable under "p", plus a true "has_p"
        // flag.
        assertEquals("recommended_bp", ((Breakpoint) started[0].getParcelableExtra("p")).name);
        assertTrue(started[0].getBooleanExtra("has_p", false));

        // the reload that follows the tap brings the count of the catalog's first page: 5 unread apps
        waitFor("unread count badge", () -> findText(bar(), "5") != null && findText(bar(), "5").getScaleX() == 1f);

        // an update keeps what the screen marked seen in the dock's current promotion: none unread
        DockManager docks = SdkCore.getDockManager();
        for (Object app : ((RecommendedAppsPromotion) docks.getDock(activity).breakpoint.promotion).recommendations) {
            ((RecommendedAppsPromotion.RecommendedApp) app).read = true;
            ((RecommendedAppsPromotion.RecommendedApp) app).seen = true;
        }
        // update is called directly, with the key the manager builds for this activity and a
        // breakpoint fetched again from the loader.
        docks.update(activity, DockManager.buildDockKey(activity), PromotionLoader.getBreakpoint(activity, "recommended_bp"), false);
        // The check follows at once with no wait, so the update must shrink the badge on this
        // thread.
        assertEquals(0f, findText(bar(), "5").getScaleX(), 0f);
    }
}
