/*
 * Sets up and shows a dock for the grid breakpoint, then checks both what the user sees and what
 * the backend is told. The user sees the bar's title text and its colour, and the colour of the
 * top layer of the bar's background. The backend gets a /promo_present report that names the
 * breakpoint and its promotion's tracking id.
 */
package com.quaderia.sdk.internal.promo.dock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.TextView;

import com.quaderia.sdk.Xplode;
import com.quaderia.sdk.example.ExampleHostActivity;
import com.quaderia.stub.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromotionDockTest extends DockScreen {

    @Test
    public void setupShowsTheGridTopBarInADockOverTheActivity() throws Exception {
        ExampleHostActivity activity = setUpDock("grid_bp");
        assertTrue(Xplode.hasPromotionDock(activity));
        Xplode.showPromotionDock(activity, 0);
        waitFor("dock shown", () -> Xplode.isPromotionDockVisible(activity));

        assertEquals(View.VISIBLE, bar().getVisibility());
        TextView title = findText(bar(), "Top picks for you");
        assertNotNull(title);
        assertEquals(Color.WHITE, title.getCurrentTextColor());
        // The background is a LayerDrawable, and its last layer is drawn on top, so that layer's
        // solid colour is the one on screen.
        LayerDrawable background = (LayerDrawable) bar().getBackground();
        assertEquals(Color.parseColor("#3949AB"),
                ((ColorDrawable) background.getDrawable(background.getNumberOfLayers() - 1)).getColor());
        // The report is awaited for up to 5000 ms; null means none arrived in that time.
        Backend.Recorded present = backend.awaitRequest("/promo_present", 5000);
        assertNotNull(present);
        assertEquals("grid_bp", present.json().getString("breakpoint"));
        assertEquals("promo-grid-toppicks", present.json().getString("promotionTracking"));
    }
}
