/*
 * Runs showPromotion twice with the promotion cache turned off. The first call names a breakpoint
 * that the catalog lacks; the backend answers 204 and the host must get onPromotionPresentFailed.
 * The second call's request is held inside a replaced JVM-wide ProxySelector, so
 * cancelShowPromotion lands while the load is in flight and the host must get
 * onPromotionPresentCancelled. No screen may start. The selector is restored, and the held thread
 * released, in a finally block.
 */
package com.quaderia.sdk.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.quaderia.sdk.Xplode;
import com.quaderia.sdk.example.ExampleHostActivity;
import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.test.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The direct load that showPromotion makes when the promotion cache is off (PromotionLoader.useCache,
 * which no public call sets): the only path that reports a failed or cancelled presentation.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowPromotionLoadTest extends SdkTestSupport {

    @Test
    public void noPromotionReportsFailedAndCancellingAPendingLoadReportsCancelled() throws Exception {
        ExampleHostActivity hostActivity = startHost();
        // Set after initialization and before any show. From here on, showPromotion loads directly
        // from the backend.
        SdkCore.getPromotionManager().useCache = false;

        // both calls name the load's key ("loadpromotion_" + breakpoint), as LoadPromotionTask posts it
        Xplode.showPromotion(hostActivity, "nothing_here");
        waitFor("onPromotionPresentFailed", () -> ExampleHostActivity.calls.contains(
                "onPromotionPresentFailed:loadpromotion_nothing_here"));
        // An unknown breakpoint makes the backend's load_promotion return no body, which is sent
        // as status 204.
        assertEquals(204, backend.requests("/load_promotion").get(0).status);

        // a slow network: the load of interstitial_bp waits in the JVM's proxy lookup before it connects
        CountDownLatch connecting = new CountDownLatch(1);
        CountDownLatch goOn = new CountDownLatch(1);
        ProxySelector network = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only the interstitial_bp load is held; every other connection passes straight
                // through with no proxy.
                if (uri.toString().contains("/load_promotion?breakpoint=interstitial_bp")) {
                    connecting.countDown();
                    try {
                        // Blocks the SDK's loading thread inside proxy selection, before it
                        // connects, until the test counts goOn down.
                        goOn.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            Xplode.showPromotion(hostActivity, "interstitial_bp");
            // connecting at zero means the load is already under way, so the cancel arrives while
            // the request is pending.
            waitFor("load under way", () -> connecting.getCount() == 0);
            Xplode.cancelShowPromotion();
            // The load is released only after the cancel, so its reply arrives after the show was
            // cancelled.
            goOn.countDown();
            waitFor("onPromotionPresentCancelled", () -> ExampleHostActivity.calls.contains(
                    "onPromotionPresentCancelled:loadpromotion_interstitial_bp"));
        } finally {
            // A second countDown on a latch already at zero does nothing. Here it frees the
            // loading thread if the test failed before the first release.
            goOn.countDown();
            ProxySelector.setDefault(network);
        }
        // The cancelled load still reaches the backend and gets 200, yet no PromotionActivity is
        // started.
        waitFor("load answered", () -> backend.requests("/load_promotion").size() == 2);
        assertEquals(200, backend.requests("/load_promotion").get(1).status);
        assertNull(shadowOf(hostActivity).getNextStartedActivity());
    }
}
