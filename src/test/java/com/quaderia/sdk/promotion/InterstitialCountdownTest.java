/*
 * Runs one interstitial against two clocks at once. The close button counts down 3000 ms of real
 * wall-clock time, while the screenshot pager advances on the main looper's clock, which only
 * idleFor moves. The test taps close during the countdown and pauses and resumes the screen
 * partway through. It then checks the time between slides, the exact sequence of close-button
 * labels, and that a tap after the countdown finishes the screen and reports onPromotionClosed to
 * the host.
 */
package com.quaderia.sdk.promotion;

import static com.quaderia.sdk.promotion.InterstitialPromotionTest.find;
import static com.quaderia.sdk.promotion.InterstitialPromotionTest.first;
import static com.quaderia.sdk.promotion.InterstitialPromotionTest.openInterstitial;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.quaderia.sdk.Xplode;
import com.quaderia.sdk.example.ExampleHostActivity;
import com.quaderia.sdk.test.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialCountdownTest extends SdkTestSupport {

    @Test
    public void closeWaitsForTheCountdownAndThePagerAdvancesEveryInterval() throws Exception {
        // Wall-clock start time, used below to prove that the close sign never appears before 3000
        // ms have really passed.
        long opened = System.currentTimeMillis();
        PromotionActivity promo = openInterstitial(startHost(), backend);
        View root = promo.getWindow().getDecorView();
        ViewPager pager = first(root, ViewPager.class);

        // closeCountdown 3000 ms, counted in wall-clock time: the close button shows the seconds
        // left and ignores taps until it turns into the close sign
        TextView close = null;
        // By the time setup returns, the label may already have moved past "3", so the first of
        // the three digits that is found is used. If none is found, close stays null and the next
        // line throws.
        for (String seconds : Arrays.asList("3", "2", "1")) {
            if (close == null) close = find(root, seconds);
        }
        // shown starts with the label current now. The watcher below appends only changes, so
        // setting the same text twice adds nothing.
        List<String> shown = new ArrayList<>(Arrays.asList(close.getText().toString()));
        close.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                if (!s.toString().equals(shown.get(shown.size() - 1))) shown.add(s.toString());
            }
        });
        // This tap comes during the countdown, so 500 ms later the screen must still not be
        // finishing.
        close.performClick();
        idleFor(500);
        assertFalse(promo.isFinishing());

        // the screen is paused and resumed halfway to the first slide: it keeps one slide per interval
        idleFor(1500);
        // Reads Activity's private mInstrumentation field so that onPause and onResume run through
        // the same path the framework uses.
        Instrumentation instrumentation = ReflectionHelpers.getField(promo, "mInstrumentation");
        instrumentation.callActivityOnPause(promo);
        instrumentation.callActivityOnResume(promo);

        // advanceInterval 4000 ms on the main looper's clock: the first slide comes within an
        // interval, the next one a whole interval after it
        assertEquals(0, pager.getCurrentItem());
        // Under Robolectric's paused looper, SystemClock.uptimeMillis follows the looper clock
        // that idleFor advances. The loop therefore gives the first slide at most 4000 ms of
        // looper time, in 100 ms steps.
        long start = SystemClock.uptimeMillis();
        while (pager.getCurrentItem() == 0 && SystemClock.uptimeMillis() - start < 4000) {
            idleFor(100);
        }
        assertEquals(1, pager.getCurrentItem());
        idleFor(1000);
        // Slide timing: 1000 ms plus 2600 ms is 3600 ms after the first slide, which is still page
        // 1. A further 500 ms makes 4100 ms, at least one 4000 ms interval, so page 2 must have
        // come.
        finishSlide(pager);
        idleFor(2600);
        assertEquals(1, pager.getCurrentItem());
        idleFor(500);
        assertEquals(2, pager.getCurrentItem());

        // The countdown needs real time to pass. Each waitFor pass sleeps 20 ms of wall-clock
        // time, and the condition also moves the looper on by 100 ms.
        waitFor("countdown over", () -> {
            idleFor(100);
            return shown.contains("\u00d7");
        });
        assertTrue(System.currentTimeMillis() - opened >= 3000);
        List<String> countdown = Arrays.asList("3", "2", "1", "\u00d7");
        // shown must be the exact tail of 3, 2, 1, × from its first label. For example, a start at
        // "2" must give [2, 1, ×]; any skipped or repeated step fails.
        assertEquals(countdown.subList(countdown.indexOf(shown.get(0)), 4), shown);
        assertTrue(Xplode.isPromotionOpen());

        // The same button, tapped after the countdown, now finishes the screen.
        close.performClick();
        idleFor(300);
        waitFor("onPromotionClosed", () -> ExampleHostActivity.calls.contains("onPromotionClosed:interstitial_bp"));
        assertTrue(promo.isFinishing());
        assertFalse(Xplode.isPromotionOpen());
    }

    /**
     * Robolectric draws no frames here, so the pager's slide never settles by itself: run the
     * scroll step of two drawn frames (the slide's last step, then its end) once its time is up.
     */
    private static void finishSlide(ViewPager pager) {
        pager.computeScroll();
        pager.computeScroll();
    }

    /**
     * Moves only the main looper's clock and runs what falls due; wall-clock time and the close
     * countdown do not advance.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
