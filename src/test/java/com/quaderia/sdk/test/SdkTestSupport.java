/*
 * Shared base for the SDK's Robolectric tests. Before each test it starts a new stub backend on a
 * free loopback port, points the example host's static URLs and app credentials at it, resets the
 * host's recorded calls and veto flag, and grants permissions. After each test it stops the
 * backend. Tests then call startHost to bring the host up, and waitFor to alternate between
 * running the main looper and sleeping, so that work on the SDK's other threads can finish.
 */
package com.quaderia.sdk.test;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.quaderia.sdk.Xplode;
import com.quaderia.sdk.example.ExampleHostActivity;
import com.quaderia.stub.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Starts the stub backend on loopback and the example host against it. Each test class runs in a
 * JVM of its own, since the SDK keeps its state in statics.
 */
public abstract class SdkTestSupport {
    /**
     * This key and secret must match an entry in the catalog's "apps" list; otherwise the backend
     * answers every core request with 401.
     */
    public static final String APP_KEY = "quaderia-demo";
    public static final String APP_SECRET = "demo-secret-5f2c9a71";

    protected Backend backend;
    protected ActivityController<ExampleHostActivity> host;

    @Before
    public void startBackend() throws Exception {
        // The catalog path comes from the system property "catalog". The relative default resolves
        // against the JVM's working directory. A new backend, on a new port, is started for every
        // test.
        backend = new Backend(new File(System.getProperty("catalog", "stubs/backend/catalog.json"))).start();
        // The host's settings are static, so they must be set before a test calls startHost.
        ExampleHostActivity.coreUrl = backend.getCoreUrl();
        ExampleHostActivity.analyticsUrl = backend.getAnalyticsUrl();
        ExampleHostActivity.appKey = APP_KEY;
        ExampleHostActivity.appSecret = APP_SECRET;
        // calls and allowPresent are static and would otherwise carry over from an earlier test in
        // the same JVM.
        ExampleHostActivity.calls.clear();
        ExampleHostActivity.allowPresent = true;
        // as at install: the manifest's permissions are granted
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.WAKE_LOCK, Manifest.permission.GET_ACCOUNTS,
                "com.google.android.c2dm.permission.RECEIVE");
    }

    @After
    public void stopBackend() {
        // stop(0) closes the server at once; later requests from the SDK cannot connect.
        backend.stop();
    }

    /** Starts the host (initialize, onResume) and waits until the SDK is initialized. */
    protected ExampleHostActivity startHost() {
        host = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        // waitFor fails after 15 seconds of wall-clock time if the SDK has not initialized.
        waitFor("SDK initialized", Xplode::isInitialized);
        return host.get();
    }

    /** A store app that opens Play Store links, as on a device. */
    public static void installStore() throws Exception {
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.StoreActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        filter.addDataAuthority("play.google.com", null);
        // The activity is registered first so the intent filter added next has a component to
        // attach to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    /** Runs the main looper and waits for work on the SDK's threads until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // The deadline is 15000 ms of real time, not looper time.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for: " + what);
                }
                // idle runs the main-looper tasks already due without moving its clock. The sleep
                // then gives the SDK's background threads real time to work.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Exceptions from the condition are wrapped in an AssertionError. The AssertionError
            // thrown by fail is an Error, not an Exception, so it passes through unwrapped.
            throw new AssertionError(e);
        }
        // One final idle runs any task posted by the work that made the condition true before the
        // caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
