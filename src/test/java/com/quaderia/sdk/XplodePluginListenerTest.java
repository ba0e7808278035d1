/*
 * Checks what a plug-in listener receives across the SDK's promotion types: initialization, the
 * decline-then-accept presentation of an interstitial, a failed page load inside recommended apps,
 * and showing and hiding a dock. The static plugin appends one string per callback to a shared
 * list. Each stage clears that list before acting and compares it afterwards with did-load events
 * removed, since loads can arrive at any moment. The package-visible open, closeInterstitial and
 * idle helpers act as Android would when starting and finishing the promotion screen, and the
 * native listener test reuses them.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaderia.sdk.example.ExampleHostActivity;
import com.quaderia.sdk.internal.views.recommended_apps.RecommendedAppsViewPager;
import com.quaderia.sdk.promotion.PromotionActivity;
import com.quaderia.sdk.test.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class XplodePluginListenerTest extends SdkTestSupport {

    /** What the plug-in received, as "initialized:result", "present:breakpoint" or "EventName:breakpoint". */
    static final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * This is the answer shouldPresentPromotion gives, and it is volatile because the SDK may read
     * it off the test thread.
     */
    static volatile boolean present;

    /**
     * Static so the same instance that the SDK calls is the one whose records the test reads.
     */
    static final XplodePluginListener.EventListener plugin = new XplodePluginListener.EventListener() {
        @Override
        public void onSdkInitialized(boolean success) {
            events.add("initialized:" + success);
        }

        @Override
        public boolean shouldPresentPromotion(String breakpoint) {
            events.add("present:" + breakpoint);
            return present;
        }

        @Override
        public void onPromotionEvent(int eventType, String breakpoint) {
            // eventType is used as an index into NativePromotionEvents, so the recorded name is
            // the enum constant with that ordinal.
            events.add(XplodeNativeListener.NativePromotionEvents.values()[eventType] + ":" + breakpoint);
        }
    };

    @Test
    public void pluginListenerGetsInitializationPresentationAndPromotionEvents() throws Exception {
        // Set before the host starts so onSdkInitialized is not missed.
        XplodePluginListener.getInstance().setListener(plugin);
        ExampleHostActivity activity = startHost();
        waitFor("onSdkInitialized", () -> events.contains("initialized:true"));
        // Waiting for all three breakpoints means the start-up prefetch has finished, so the
        // did-load check below sees its event.
        waitFor("start-up prefetch cached", () -> Xplode.isPromotionCached("interstitial_bp")
                && Xplode.isPromotionCached("recommended_bp") && Xplode.isPromotionCached("grid_bp"));
        assertTrue(events.toString(), events.contains("PromotionDidLoad:interstitial_bp"));

        // declined, nothing opens (an opened screen would keep the second show from asking again)
        events.clear();
        present = false;
        Xplode.showPromotion(activity, "interstitial_bp");
        waitFor("plug-in asked", () -> events.contains("present:interstitial_bp"));
        // Switching to true before open lets the second show go ahead and start PromotionActivity.
        present = true;
        ActivityController<PromotionActivity> screen = open(activity, "interstitial_bp");
        waitFor("did open", () -> events.contains("PromotionDidOpen:interstitial_bp"));
        closeInterstitial(screen);
        waitFor("did close", () -> events.contains("PromotionDidClose:interstitial_bp"));
        // (the present's reload delivers a did-load at any point in between)
        assertEquals(Arrays.asList("present:interstitial_bp", "present:interstitial_bp",
                "PromotionWillOpen:interstitial_bp", "PromotionDidOpen:interstitial_bp",
                "PromotionWillClose:interstitial_bp", "PromotionDidClose:interstitial_bp"), withoutDidLoad());

        // the recommended apps' next page fails to load (no promotion: 204)
        backend.failWith("/load_promotion", 204);
        screen = open(activity, "recommended_bp");
        waitFor("recommended apps open", () -> events.contains("PromotionDidOpen:recommended_bp"));
        RecommendedAppsViewPager pager = find(screen.get().getWindow().getDecorView(), RecommendedAppsViewPager.class);
        events.clear();
        // The list is cleared just before the jump so it holds only this load's will-load and
        // failure events.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        waitFor("fail loading", () -> events.stream().anyMatch(e -> e.startsWith("PromotionFailLoading:")));
        List<String> load = withoutDidLoad();
        assertEquals("PromotionWillLoad:recommended_bp", load.get(0));
        // The regex allows word characters around the breakpoint in the failure's name.
        assertTrue(load.toString(), load.get(1).matches("PromotionFailLoading:\\w*recommended_bp\\w*"));
        screen.get().onBackPressed();
        waitFor("recommended apps closed", () -> events.contains("PromotionDidClose:recommended_bp"));
        screen.pause().stop().destroy();

        // a new dock starts hidden
        Xplode.setupPromotionDock(activity, "grid_bp", false);
        waitFor("dock set up", () -> events.contains("PromotionDidHideDock:grid_bp"));
        events.clear();
        Xplode.showPromotionDock(activity, 0);
        waitFor("dock shown", () -> events.contains("PromotionDidShowDock:grid_bp"));
        Xplode.hidePromotionDock(activity, 0);
        waitFor("dock hidden", () -> events.contains("PromotionDidHideDock:grid_bp"));
        assertEquals(Arrays.asList("PromotionWillShowDock:grid_bp", "PromotionDidShowDock:grid_bp",
                "PromotionWillHideDock:grid_bp", "PromotionDidHideDock:grid_bp"), withoutDidLoad());
    }

    /** Shows the breakpoint and starts the PromotionActivity the SDK asks for, as Android would. */
    static ActivityController<PromotionActivity> open(ExampleHostActivity activity, String breakpoint) {
        // The SDK starts the screen through the host activity, so the started intent is read from
        // the host's shadow.
        Xplode.showPromotion(activity, breakpoint);
        waitFor("PromotionActivity started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // setup takes the screen through create, start and resume to a visible, live activity.
        return Robolectric.buildActivity(PromotionActivity.class, intent).setup();
    }

    /** Taps the interstitial's close button once its countdown has run out, and ends the screen. */
    static void closeInterstitial(ActivityController<PromotionActivity> screen) {
        TextView close = screen.get().findViewById(100);
        // Each check advances the main looper by half a second, so the countdown runs on the
        // paused clock instead of in real time.
        waitFor("countdown over", () -> {
            idle(500);
            return "\u00d7".equals(close.getText().toString());
        });
        close.performClick();
        // Idling 100 ms per check lets the close handling queued on the main looper run until
        // isFinishing holds.
        waitFor("finished", () -> {
            idle(100);
            return screen.get().isFinishing();
        });
        screen.pause().stop().destroy();
    }

    static void idle(long ms) {
        // Moves Robolectric's paused main-looper clock forward and runs everything due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static List<String> withoutDidLoad() {
        // Prefetches and reloads deliver did-load events at unpredictable points, so they are
        // dropped before comparing sequences.
        return events.stream().filter(e -> !e.startsWith("PromotionDidLoad:")).collect(Collectors.toList());
    }

    /**
     * Depth-first search from the given view that returns the first match in child order, or null
     * when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
