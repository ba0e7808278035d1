/*
 * Checks that tapping a tile on the grid promotion's second page, or tapping the install button,
 * opens that app's store page and reports a click to the backend. The grid is opened through
 * GridPromotionTest.showGrid after a store is installed. Each click report is read from the
 * backend's recorded requests in the order they arrived.
 */
package com.quaderia.sdk.internal.grid;

import static com.quaderia.sdk.internal.grid.GridPromotionTest.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.quaderia.sdk.internal.views.tiles.TileGrid;
import com.quaderia.sdk.promotion.PromotionActivity;
import com.quaderia.sdk.test.SdkTestSupport;
import com.quaderia.stub.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A JVM of its own: the SDK is initialized once per JVM against this test's backend. */
@RunWith(RobolectricTestRunner.class)
public class GridPromotionClickTest extends SdkTestSupport {

    @Test
    public void tappingATileOrTheInstallButtonOpensTheStoreAndReportsTheClick() throws Exception {
        installStore();
        PromotionActivity promo = GridPromotionTest.showGrid(startHost()).get();
        View root = promo.getWindow().getDecorView();

        // This is tile 1 on page 1, and its report gives position 5, so positions count across
        // pages rather than within one.
        TileGrid secondPage = ((GridPagerAdapter) all(root, ViewPager.class).get(0).getAdapter()).pages.get(1);
        secondPage.getChildAt(1).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.quaderia.games.pixelracer",
                shadowOf(promo).getNextStartedActivity().getDataString());
        JSONObject click = awaitClick(1);
        assertEquals(5, click.getInt("position"));
        assertEquals("app-pixelracer", click.getString("tracking"));
        assertEquals("promo-grid-toppicks", click.getString("promotionTracking"));
        assertEquals("grid_bp", click.getString("breakpoint"));
        assertTrue(click.getBoolean("installed"));

        // The first button in the view tree belongs to the featured app, whose click is reported
        // at position 0.
        all(root, Button.class).get(0).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.quaderia.games.dragonharbor",
                shadowOf(promo).getNextStartedActivity().getDataString());
        click = awaitClick(2);
        assertEquals(0, click.getInt("position"));
        assertEquals("app-dragonharbor", click.getString("tracking"));
    }

    private JSONObject awaitClick(int count) throws Exception {
        // Reports arrive in the background, so this waits until there are count requests and then
        // returns the count-th one, counting from one.
        waitFor("promo_click " + count, () -> backend.requests("/promo_click").size() >= count);
        Backend.Recorded request = backend.requests("/promo_click").get(count - 1);
        assertEquals(204, request.status);
        return request.json();
    }
}
