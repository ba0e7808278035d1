/*
 * Drives the grid promotion end to end. showGrid asks the SDK to show the grid breakpoint, takes
 * the activity start the SDK requested, and launches PromotionActivity with that intent. The test
 * then walks the window's view tree with all and findText to check the featured product, the paged
 * tiles, the icon downloads and the page indicator. Fields that the test cannot reach through
 * views are read with ReflectionHelpers. The helpers are static and package-visible, so they need
 * no test instance.
 */
package com.quaderia.sdk.internal.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quaderia.sdk.Xplode;
import com.quaderia.sdk.internal.views.CirclePageIndicator;
import com.quaderia.sdk.internal.views.StarRatingView;
import com.quaderia.sdk.internal.views.tiles.TileGrid;
import com.quaderia.sdk.promotion.PromotionActivity;
import com.quaderia.sdk.test.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GridPromotionTest extends SdkTestSupport {

    @Test
    public void showPromotionOpensTheGridWithTheFeaturedProductAndPagedTiles() throws Exception {
        // startHost comes from SdkTestSupport; get() returns the activity after the controller's
        // setup has run it through to resumed.
        PromotionActivity promo = showGrid(startHost()).get();
        View root = promo.getWindow().getDecorView();

        assertNotNull(findText(root, "Dragon Harbor"));
        assertEquals("Play free", all(root, Button.class).get(0).getText().toString());
        // The rating is read by reflection from the StarRatingView field named rating; the cast
        // unboxes it, and the 0.001 delta absorbs float rounding.
        assertEquals(4.7f, (float) ReflectionHelpers.getField(all(root, StarRatingView.class).get(0), "rating"), 0.001f);

        // the default 320x470 dp screen leaves the pager 320 dp wide and one tile row high: 3 tiles a page
        ViewPager pager = all(root, ViewPager.class).get(0);
        // pages is read directly off the adapter. Four pages of exactly three tiles each means
        // twelve tiles with no short last page.
        List<TileGrid> pages = ((GridPagerAdapter) pager.getAdapter()).pages;
        assertEquals(4, pages.size());
        for (TileGrid page : pages) {
            assertEquals(3, page.getChildCount());
        }
        // One tile is looked up on the first page and another on the last, so tiles must land on
        // the pages their order puts them on.
        assertNotNull(findText(pages.get(0), "Block Builder"));
        assertNotNull(findText(pages.get(3), "Tower Tycoon"));
        // Icons load asynchronously. The condition returns false as soon as any PromoItem's icon
        // still has a null bitmap field, so it passes only once every tile on every page has its
        // image.
        waitFor("tile icons from the backend", () -> {
            for (TileGrid page : pages) {
                for (Object item : page.getApplications()) {
                    if (ReflectionHelpers.getField(((PromoItem) item).icon, "bitmap") == null) return false;
                }
            }
            return true;
        });

        CirclePageIndicator dots = all(root, CirclePageIndicator.class).get(0);
        // There is no wait after the move: the indicator's currentPage field must already read 2
        // right after the pager changes page.
        pager.setCurrentItem(2);
        assertEquals(2, (int) ReflectionHelpers.getField(dots, "currentPage"));
    }

    /** Shows grid_bp from the host and starts the PromotionActivity the SDK asked for. */
    static ActivityController<PromotionActivity> showGrid(Activity hostActivity) {
        // Robolectric records an activity start instead of launching it, so the SDK's request
        // shows up on the host's shadow and is started by hand below.
        Xplode.showPromotion(hostActivity, "grid_bp");
        // peek leaves the intent queued, so the next line can take it off the shadow.
        waitFor("PromotionActivity started", () -> shadowOf(hostActivity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(hostActivity).getNextStartedActivity();
        // setup() runs the activity through create, start and resume with the SDK's own intent, so
        // the screen reads exactly the extras the SDK packed.
        return Robolectric.buildActivity(PromotionActivity.class, intent).setup();
    }

    /** Installs a store app that opens https://play.google.com links. */
    static TextView findText(View root, String text) {
        // Returns the first TextView, in depth-first order, whose text equals the string exactly,
        // or null. Buttons match too, since Button is a TextView.
        for (TextView view : all(root, TextView.class)) {
            if (text.equals(view.getText().toString())) return view;
        }
        return null;
    }

    /**
     * Collects every view of the type in the tree: the root first, then children depth first.
     * Callers rely on this order when they take get(0).
     */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // isInstance also matches subclasses, so asking for TextView returns buttons as well.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
