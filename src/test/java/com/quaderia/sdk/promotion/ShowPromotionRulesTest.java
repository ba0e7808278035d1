/*
 * Checks which shows reach the screen. A show the host vetoes through allowPresent starts nothing.
 * A name that is not valid is refused before the host is asked. An allowed show opens a screen
 * that requests the orientation set through setPromotionOrientation. Finally, a cached breakpoint
 * file is rewritten under a new name without its "settings" object, and it must still be shown.
 */
package com.quaderia.sdk.promotion;

import static com.quaderia.sdk.promotion.InterstitialPromotionTest.awaitCached;
import static com.quaderia.sdk.promotion.InterstitialPromotionTest.openInterstitial;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;

import com.quaderia.sdk.Xplode;
import com.quaderia.sdk.example.ExampleHostActivity;
import com.quaderia.sdk.internal.promo.PromotionCache;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.utils.GzipReader;
import com.quaderia.sdk.test.SdkTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ShowPromotionRulesTest extends SdkTestSupport {

    @Test
    public void vetoAndBadNameOpenNothingAndTheScreenAsksForTheSetOrientation() throws Exception {
        ExampleHostActivity hostActivity = startHost();
        awaitCached(backend);

        // With allowPresent false the host vetoes the show, but its onPromotionPresent callback is
        // still recorded once.
        ExampleHostActivity.allowPresent = false;
        Xplode.showPromotion(hostActivity, "interstitial_bp");
        waitFor("onPromotionPresent", () -> ExampleHostActivity.calls.contains("onPromotionPresent:interstitial_bp"));
        // A name with a space and "!" leaves no entry in calls, as the list asserted below shows.
        Xplode.showPromotion(hostActivity, "bad name!");

        ExampleHostActivity.allowPresent = true;
        // Value 2 makes the screen request SCREEN_ORIENTATION_LANDSCAPE, as asserted below.
        Xplode.setPromotionOrientation(2);
        PromotionActivity promo = openInterstitial(hostActivity, backend);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, promo.getRequestedOrientation());
        // the vetoed show started nothing, the bad name was not even asked about
        assertNull(shadowOf(hostActivity).getNextStartedActivity());
        // The exact order is: initialization, then the vetoed ask, then the allowed ask from
        // openInterstitial.
        assertEquals(Arrays.asList("onSDKInitialized:true", "onPromotionPresent:interstitial_bp",
                "onPromotionPresent:interstitial_bp"), ExampleHostActivity.calls);

        // a breakpoint cached without settings is shown as it is
        promo.finish();
        // The cached breakpoint is gzip-compressed JSON named after the breakpoint. It is copied
        // as bare_bp, with the name field matching the new file name and settings removed.
        File dir = PromotionCache.getBreakpointsDir(hostActivity);
        JSONObject stored = new JSONObject(GzipReader.readGzipFile(new File(dir, "interstitial_bp")));
        stored.remove("settings");
        stored.put("name", "bare_bp");
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(new File(dir, "bare_bp")))) {
            out.write(stored.toString().getBytes(StandardCharsets.UTF_8));
        }
        Xplode.showPromotion(hostActivity, "bare_bp");
        waitFor("bare_bp shown", () -> shadowOf(hostActivity).peekNextStartedActivity() != null);
        // The started screen receives the breakpoint as the Parcelable extra "p".
        assertEquals("bare_bp", ((Breakpoint) shadowOf(hostActivity).getNextStartedActivity().getParcelableExtra("p")).name);
    }
}
