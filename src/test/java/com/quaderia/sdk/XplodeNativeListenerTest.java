/*
 * Drives the SDK through a native listener: the host's native library logs every callback as a
 * line of text and answers whether a promotion may be shown. The native side first declines a show
 * and then accepts one, the interstitial is opened and closed, and the logged sequence is compared
 * after load and close notices are filtered out.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.quaderia.sdk.example.ExampleHostActivity;
import com.quaderia.sdk.test.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The host loads its own native library (stubs/native/xplodehost.c, built by the Maven build; its
 * path comes in the native.lib system property), which implements XplodeNativeListener's native
 * methods.
 */
@RunWith(RobolectricTestRunner.class)
public class XplodeNativeListenerTest extends SdkTestSupport {

    @Test
    public void nativeLibraryGetsTheEventsAndDecidesThePresentation() throws Exception {
        // Set before registration so the very first presentation question gets a no.
        HostNativeLibrary.answerPresent(false);
        // Registering before the host starts lets the initialization result reach the native side.
        XplodeNativeListener.registerNativeListener();
        ExampleHostActivity activity = startHost();
        waitFor("sdkInitialized", () -> received().contains("sdkInitialized:true"));
        waitFor("start-up prefetch cached", () -> Xplode.isPromotionCached("interstitial_bp"));

        // the native side declines, nothing opens (an opened screen would keep the second show from asking again)
        Xplode.showPromotion(activity, "interstitial_bp");
        waitFor("native side asked", () -> received().contains("promotionPresent:interstitial_bp"));
        HostNativeLibrary.answerPresent(true);
        // Reuses the plug-in test's helpers: open shows the breakpoint and builds the requested
        // PromotionActivity, and closeInterstitial waits out the countdown and taps close.
        XplodePluginListenerTest.closeInterstitial(XplodePluginListenerTest.open(activity, "interstitial_bp"));
        waitFor("did close", () -> received().contains("promotionNativeEvent:interstitial_bp:3"));
        waitFor("closed", () -> received().contains("promotionClosed:interstitial_bp"));

        // event ids are NativePromotionEvents ordinals; did-load (5) comes from the start-up
        // prefetch (every breakpoint), and again from the present's reload at any point
        List<String> calls = received().stream().filter(c -> !c.matches("promotionNativeEvent:\\w+:5")
                && !c.startsWith("promotionClosed:")).collect(Collectors.toList());
        assertEquals(Arrays.asList("sdkInitialized:true", "promotionPresent:interstitial_bp",
                "promotionPresent:interstitial_bp", "promotionNativeEvent:interstitial_bp:0",
                "promotionNativeEvent:interstitial_bp:1", "promotionNativeEvent:interstitial_bp:2",
                "promotionNativeEvent:interstitial_bp:3"), calls);
        // The start-up prefetch's did-load must come before the first open event, ordinal 0.
        assertTrue(received().indexOf("promotionNativeEvent:interstitial_bp:5")
                < received().indexOf("promotionNativeEvent:interstitial_bp:0"));
    }

    /**
     * Splits the library's newline-joined log into one entry per callback, in arrival order.
     */
    private static List<String> received() {
        return Arrays.asList(HostNativeLibrary.received().split("\n"));
    }
}
