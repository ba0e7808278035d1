/*
 * Opens the interstitial_bp promotion from the cache and checks what the screen shows: title,
 * text, rating, button, a three-page screenshot pager and the /promo_present report. A corrupt
 * blur library is planted first, and the SDK must delete it without blocking the collage. A second
 * screen is then built from the same breakpoint with its screenshot lists emptied. The static
 * helpers (openInterstitial, awaitCached and the view-tree searches) are shared by the other
 * promotion tests.
 */
package com.quaderia.sdk.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaderia.sdk.Xplode;
import com.quaderia.sdk.example.ExampleHostActivity;
import com.quaderia.sdk.internal.promo.PromotionLoader;
import com.quaderia.sdk.internal.promo.model.Breakpoint;
import com.quaderia.sdk.internal.promo.model.InterstitialPromotion;
import com.quaderia.sdk.internal.views.StarRatingView;
import com.quaderia.sdk.test.SdkTestSupport;
import com.quaderia.stub.backend.Backend;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialPromotionTest extends SdkTestSupport {

    @Test
    public void showPromotionOpensTheInterstitialWithTheCatalogProduct() throws Exception {
        ExampleHostActivity hostActivity = startHost();
        // Files.write below throws NoSuchFileException if the xpl directory does not exist yet, so
        // the file is written only after the SDK is set up and the breakpoint is cached.
        awaitCached(backend);
        // an extracted blur library that is corrupt: the collage is shown unblurred, the copy dropped
        File library = new File(hostActivity.getFilesDir(), "xpl/libxplode." + Build.CPU_ABI + ".2.so");
        Files.write(library.toPath(), new byte[] {1, 2, 3});
        PromotionActivity promo = openInterstitial(hostActivity, backend);
        View root = promo.getWindow().getDecorView();

        assertNotNull(find(root, "Sky Run"));
        assertNotNull(find(root, "Run above the clouds and collect every star"));
        // Reads StarRatingView's private field "rating" by reflection, so renaming that field
        // breaks this line. The tolerance is 0.001.
        assertEquals(4.5f, (float) ReflectionHelpers.getField(first(root, StarRatingView.class), "rating"), 0.001f);
        assertEquals("Install", first(root, Button.class).getText().toString());
        ViewPager pager = first(root, ViewPager.class);
        // One pager page per screenshot; the bare screen below, with both lists cleared, has 0
        // pages.
        assertEquals(3, pager.getAdapter().getCount());
        // Images load asynchronously, so wait until the first page's ImageView holds a decoded
        // bitmap.
        waitFor("first screenshot shown", () -> ((ImageView) pager.getChildAt(0)).getDrawable() instanceof BitmapDrawable);
        waitFor("corrupt library deleted", () -> !library.exists());

        JSONObject present = backend.awaitRequest("/promo_present", 5000).json();
        assertEquals("promo-interstitial-skyrun", present.getString("promotionTracking"));
        assertEquals("interstitial_bp", present.getString("breakpoint"));
        assertTrue(Xplode.isPromotionOpen());

        // a promotion without screenshots opens without a collage
        Breakpoint breakpoint = PromotionLoader.getBreakpoint(hostActivity, "interstitial_bp");
        InterstitialPromotion promotion = (InterstitialPromotion) breakpoint.promotion;
        promotion.getScreenshots(Configuration.ORIENTATION_PORTRAIT).clear();
        promotion.getScreenshots(Configuration.ORIENTATION_LANDSCAPE).clear();
        // Copies the original intent so its other extras stay, and replaces only the "p" extra
        // with the edited breakpoint.
        Intent bare = new Intent(promo.getIntent()).putExtra("p", breakpoint);
        PromotionActivity bareScreen = Robolectric.buildActivity(PromotionActivity.class, bare).setup().get();
        ViewPager barePager = first(bareScreen.getWindow().getDecorView(), ViewPager.class);
        // The pager's adapter is attached after the screen has been laid out, so wait for it
        // before counting pages.
        waitFor("pager laid out", () -> barePager.getAdapter() != null);
        assertEquals(0, barePager.getAdapter().getCount());
    }

    /** Shows interstitial_bp once it is cached and starts the screen as Android would. */
    static PromotionActivity openInterstitial(ExampleHostActivity hostActivity, Backend backend) throws Exception {
        awaitCached(backend);
        Xplode.showPromotion(hostActivity, "interstitial_bp");
        // Polls with peekNextStartedActivity, which does not consume the intent.
        // getNextStartedActivity then consumes it, so later checks in callers see only activities
        // started after this point.
        waitFor("PromotionActivity started", () -> shadowOf(hostActivity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(hostActivity).getNextStartedActivity();
        assertEquals(PromotionActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch the started intent itself. The activity is built from the
        // intent and taken through create, start and resume.
        return Robolectric.buildActivity(PromotionActivity.class, intent).setup().get();
    }

    /** Waits until the start-up prefetch has cached interstitial_bp: its images are asked for once it is written. */
    static void awaitCached(Backend backend) {
        waitFor("interstitial_bp cached", () -> Xplode.isPromotionCached("interstitial_bp")
                && !backend.requests("skyrun_icon.png").isEmpty());
    }

    /**
     * Returns the first match in depth-first, parent-before-children order, or null when there is
     * none.
     */
    static <T extends View> T first(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Returns the first TextView, in the same depth-first order, whose text equals the given text
     * exactly; null when none does.
     */
    static TextView find(View view, String text) {
        List<TextView> found = new ArrayList<>();
        collect(view, TextView.class, found);
        for (TextView t : found) {
            if (text.equals(t.getText().toString())) return t;
        }
        return null;
    }

    /**
     * The cast is sound because only views that pass type.isInstance are added, and callers pass a
     * type that matches T.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> void collect(View view, Class<? extends View> type, List<? super T> out) {
        if (type.isInstance(view)) out.add((T) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }
}
