/*
 * Walks one dock on the grid breakpoint through hide, show, bounce and remove. After each step it
 * checks both the SDK's reported state and the bar view. The main looper is idled for fixed spans
 * so the slide and bounce animations finish before the view is read.
 */
package com.quaderia.sdk.internal.promo.dock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import com.quaderia.sdk.Xplode;
import com.quaderia.sdk.example.ExampleHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PromotionDockStateTest extends DockScreen {

    @Test
    public void hideShowBounceAndRemoveChangeTheDock() {
        ExampleHostActivity activity = setUpDock("grid_bp");
        Xplode.showPromotionDock(activity, 0);
        waitFor("dock shown", () -> Xplode.isPromotionDockVisible(activity));

        Xplode.hidePromotionDock(activity, 1);
        // The reported state is awaited first; the looper is then idled past the slide so the
        // bar's own visibility has settled.
        waitFor("dock hidden", () -> !Xplode.isPromotionDockVisible(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // the 200 ms slide out
        assertEquals(View.INVISIBLE, bar().getVisibility());

        Xplode.showPromotionDock(activity, 0);
        waitFor("dock shown again", () -> Xplode.isPromotionDockVisible(activity));
        assertEquals(View.VISIBLE, bar().getVisibility());

        Xplode.bouncePromotionDock(activity);
        // Idling 1200 ms covers the whole bounce, after which the dock must still be visible and
        // the bar back at translation 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(Xplode.isPromotionDockVisible(activity));
        assertEquals(0f, bar().getTranslationY(), 0.01f);

        // The window is kept in a local so the same one can be checked once the dock is removed.
        PopupWindow popup = popup();
        Xplode.removePromotionDock(activity);
        waitFor("dock removed", () -> !Xplode.hasPromotionDock(activity));
        assertFalse(popup.isShowing());
    }
}
