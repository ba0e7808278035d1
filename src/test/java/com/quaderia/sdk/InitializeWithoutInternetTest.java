/*
 * Checks that when the application is denied the INTERNET permission, starting the example host
 * makes the SDK report a failed initialization and never reach the backend's app_start endpoint.
 * The host's listener records each call in a shared list, which the test reads once background
 * work has had time to settle.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.quaderia.sdk.example.ExampleHostActivity;
import com.quaderia.sdk.test.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InitializeWithoutInternetTest extends SdkTestSupport {

    @Test
    public void withoutTheInternetPermissionInitializationFailsAndStartsNoSession() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.INTERNET);
        Robolectric.buildActivity(ExampleHostActivity.class).setup();
        waitFor("onSDKInitialized", () -> ExampleHostActivity.calls.contains("onSDKInitialized:false"));
        // The fixed pause gives any late start-up work time to reach the backend before the empty
        // request list is asserted.
        Thread.sleep(1000);
        waitFor("idle", () -> true);
        assertTrue(backend.requests("/app_start").isEmpty());
        assertFalse(ExampleHostActivity.calls.contains("onSDKInitialized:true"));
    }
}
