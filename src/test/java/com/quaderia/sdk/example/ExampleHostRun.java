/*
 * A runnable demonstration rather than an assertion test. It starts the host and waits for the
 * start-up multi-promotion request and, when a breakpoint is named, for that breakpoint to be
 * cached. It can then open that promotion, let it run, back out and wait for the presentation
 * report. At the end it prints the listener calls and every request the backend recorded, with its
 * status.
 */
package com.quaderia.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quaderia.sdk.Xplode;
import com.quaderia.sdk.promotion.PromotionActivity;
import com.quaderia.sdk.test.SdkTestSupport;
import com.quaderia.stub.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Runs the example host against the stub backend and prints what happened. With
 * -Dexample.breakpoint=NAME the host also shows that breakpoint's promotion. Started by the README's
 * example command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun extends SdkTestSupport {

    @Test
    public void run() throws Exception {
        ExampleHostActivity host = startHost();
        // The empty default means no promotion is shown and only the prefetch is waited for.
        String breakpoint = System.getProperty("example.breakpoint", "");
        waitFor("prefetch", () -> !backend.requests("/load_multi_promotion").isEmpty()
                && (breakpoint.isEmpty() || Xplode.isPromotionCached(breakpoint)));
        if (!breakpoint.isEmpty()) {
            Xplode.showPromotion(host, breakpoint);
            // Either outcome ends the wait, because the SDK may refuse to present and report the
            // failure to the listener instead of starting a screen.
            waitFor("promotion screen or a listener answer", () -> shadowOf(host).peekNextStartedActivity() != null
                    || ExampleHostActivity.calls.stream().anyMatch(c -> c.startsWith("onPromotionPresentFailed")));
            Intent started = shadowOf(host).getNextStartedActivity();
            // Null means the presentation failed and no screen was started.
            if (started != null) {
                ActivityController<PromotionActivity> screen = Robolectric.buildActivity(PromotionActivity.class, started).setup();
                waitFor("promotion open", Xplode::isPromotionOpen);
                System.out.println("promotion open: PromotionActivity for " + breakpoint);
                // Five seconds of main-looper time let the screen's timed steps run before back is
                // pressed.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
                screen.get().onBackPressed();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                screen.pause().stop().destroy();
                // Waiting for the presentation report makes it appear in the printed request list.
                waitFor("promotion reported", () -> !backend.requests("/promo_present").isEmpty());
            }
        }
        host.finish();
        System.out.println("listener calls:");
        for (String call : ExampleHostActivity.calls) {
            System.out.println("  " + call);
        }
        System.out.println("backend received:");
        for (Backend.Recorded request : backend.requests()) {
            System.out.println("  " + request.method + " " + request.path + " -> " + request.status);
        }
    }
}
