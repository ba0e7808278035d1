/*
 * Checks two refusals of setupPromotionDock. For a breakpoint whose cached promotion is an
 * interstitial, no dock popup appears and the SDK loads fallbacks instead. A null activity is
 * rejected with IllegalArgumentException. The first part follows the backend's request log and the
 * SDK's preferences to know when the fallback reply has been processed.
 */
package com.quaderia.sdk.internal.promo.dock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.quaderia.sdk.Xplode;
import com.quaderia.sdk.example.ExampleHostActivity;
import com.quaderia.sdk.internal.PreferencesProvider;
import com.quaderia.stub.backend.Backend;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PromotionDockRefusedTest extends DockScreen {

    @Test
    public void anInterstitialBreakpointGetsNoDockAndANullActivityIsRefused() throws Exception {
        ExampleHostActivity activity = startHost();
        waitFor("breakpoints cached", () -> Xplode.isPromotionCached("interstitial_bp"));

        Xplode.setupPromotionDock(activity, "interstitial_bp", true);
        // the cached interstitial is passed over: the SDK asks for it and the dock fallbacks again
        waitFor("fallbacks requested", () -> backend.requests("/load_multi_promotion").size() == 2);
        Backend.Recorded fallbacks = backend.requests("/load_multi_promotion").get(1);
        assertEquals("POST", fallbacks.method);
        JSONArray names = fallbacks.json().getJSONArray("breakpoints");
        // The names are collected into a set so the assert ignores the order the SDK lists them
        // in.
        Set<String> asked = new HashSet<>();
        for (int i = 0; i < names.length(); i++) {
            asked.add(names.getString(i));
        }
        assertEquals(Set.of("interstitial_bp", "_default", "_default_grid"), asked);
        // the reply is taken in (its multi-load callback clears "cache_breakpoints"), then settles
        waitFor("fallbacks taken in", () -> !PreferencesProvider.getPreferences(activity).getBoolean("cache_breakpoints", true));
        // Half a second of extra wall time gives a popup from the reply the chance to appear
        // before asserting that none did; waitFor serves as a sleep here.
        long settled = System.currentTimeMillis() + 500;
        waitFor("settled", () -> System.currentTimeMillis() > settled);
        // null means no popup was ever shown in the app, not merely a hidden one.
        assertNull(popup());
        assertFalse(Xplode.isPromotionDockVisible(activity));

        try {
            // grid_bp does get a dock in the other dock tests, so the exception here comes from
            // the null activity alone.
            Xplode.setupPromotionDock(null, "grid_bp", true);
            fail("a null activity was taken");
        } catch (IllegalArgumentException expected) {
        }
    }
}
