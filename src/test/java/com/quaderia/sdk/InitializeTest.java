/*
 * Robolectric tests of SDK start-up against the test backend. The main test starts the example
 * host under an Arabic-Egypt locale and follows the chain: the success callback; a 200 app_start
 * whose device header is printable ASCII with an api= digits field; the idid kept in preferences;
 * a 200 load_multi_promotion; and the three breakpoints cached. It then parcels each cached
 * breakpoint and checks fields on the copies. The second test expects initialize given empty
 * strings to throw SDKNotInitializedException.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.quaderia.sdk.example.ExampleHostActivity;
import com.quaderia.sdk.internal.PreferencesProvider;
import com.quaderia.sdk.internal.promo.PromotionLoader;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.GridPromotion;
import com.quaderia.sdk.internal.promo.model.InterstitialPromotion;
import com.quaderia.sdk.internal.promo.model.RecommendedAppsPromotion;
import com.quaderia.sdk.internal.promo.model.properties.PromotionImage;
import com.quaderia.sdk.test.SdkTestSupport;
import com.quaderia.stub.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest extends SdkTestSupport {

    @Test
    public void initializeWithTheCatalogKeyReportsSuccessAndPrefetches() throws Exception {
        // a device locale whose digits are not ASCII
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        ExampleHostActivity host = startHost();
        waitFor("onSDKInitialized", () -> ExampleHostActivity.calls.contains("onSDKInitialized:true"));
        assertTrue(Xplode.isInitialized());
        Backend.Recorded appStart = backend.awaitRequest("/app_start", 5000);
        assertEquals(200, appStart.status);
        // [ -~] covers printable ASCII, and Java's \d matches only ASCII digits by default, so the
        // api number must not follow the locale's digits. The header is passed as the assertion
        // message so a failure shows it.
        assertTrue(appStart.header("X-Quaderia-Device"), appStart.header("X-Quaderia-Device").matches("[ -~]*api=\\d+/[ -~]*"));
        // Waits until the idid key holds a value in the SDK's preferences.
        waitFor("idid kept", () -> PreferencesProvider.getPreferences(host).getString("idid", null) != null);

        assertEquals(200, backend.awaitRequest("/load_multi_promotion", 5000).status);
        // The breakpoints are cached only after the multi-promotion load answered.
        waitFor("breakpoints cached", () -> Xplode.isPromotionCached("interstitial_bp")
                && Xplode.isPromotionCached("grid_bp") && Xplode.isPromotionCached("recommended_bp"));
        // A breakpoint name the backend never sent must not count as cached.
        assertFalse(Xplode.isPromotionCached("unknown_bp"));

        // the promotions the backend sent survive a Parcel round trip inside their Breakpoint
        InterstitialPromotion interstitial = (InterstitialPromotion) roundTrip(host, "interstitial_bp").promotion;
        assertEquals("Sky Run", interstitial.productTitle);
        assertEquals(3000, interstitial.closeCountdown);
        assertEquals("com.quaderia.games.skyrun", interstitial.target.packageName);
        // The first screenshot returned for argument 1 must keep its resizable flag and width
        // across the parcel.
        PromotionImage screenshot = (PromotionImage) interstitial.getScreenshots(1).get(0);
        assertTrue(screenshot.resizable);
        assertEquals(540, screenshot.width);
        GridPromotion grid = (GridPromotion) roundTrip(host, "grid_bp").promotion;
        assertEquals(12, grid.products.size());
        // Compared with the uncopied breakpoint rather than with a literal, so any topText must
        // survive the round trip.
        assertEquals(((GridPromotion) PromotionLoader.getBreakpoint(host, "grid_bp").promotion).topText, grid.topText);
        RecommendedAppsPromotion recommended = (RecommendedAppsPromotion) roundTrip(host, "recommended_bp").promotion;
        assertEquals(5, recommended.recommendations.size());
        assertEquals(2, recommended.count);
        RecommendedAppsPromotion.RecommendedApp app = (RecommendedAppsPromotion.RecommendedApp) recommended.recommendations.get(0);
        // The tracking id must arrive non-empty on the copied recommendation.
        assertTrue(app.target.trackingId.length() > 0);
    }

    @Test(expected = SDKNotInitializedException.class)
    public void anEmptyKeyIsRefused() {
        Xplode.initialize(RuntimeEnvironment.getApplication(), "", "");
    }

    /**
     * Writes the breakpoint with writeParcelable, which also records its class, then reads it back
     * as a new object. setDataPosition(0) is needed because writing leaves the position at the
     * end, where reading would find nothing. Breakpoint's class loader lets the parcel find the
     * class. The copy must match in name and tracking.
     */
    private static Breakpoint roundTrip(ExampleHostActivity host, String name) {
        Breakpoint breakpoint = PromotionLoader.getBreakpoint(host, name);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(breakpoint, 0);
        parcel.setDataPosition(0);
        Breakpoint copy = parcel.readParcelable(Breakpoint.class.getClassLoader());
        // Recycling returns the parcel to the pool once the copy has been read.
        parcel.recycle();
        assertEquals(name, copy.name);
        assertEquals(breakpoint.promotion.getTracking(), copy.promotion.getTracking());
        return copy;
    }
}
