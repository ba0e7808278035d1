/*
 * A Robolectric test that starts the example host with a secret the test backend rejects. The
 * host's recorded callbacks must show onSDKInitialized with false, the app_start request must have
 * been answered with 401, and no success callback may appear.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quaderia.sdk.example.ExampleHostActivity;
import com.quaderia.sdk.test.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitializeRefusedTest extends SdkTestSupport {

    @Test
    public void aWrongSecretIsRefusedByTheBackend() throws Exception {
        // A static field, set before buildActivity so it is already in place when the activity
        // goes through its lifecycle.
        ExampleHostActivity.appSecret = "wrong-secret";
        Robolectric.buildActivity(ExampleHostActivity.class).setup();
        waitFor("onSDKInitialized", () -> ExampleHostActivity.calls.contains("onSDKInitialized:false"));
        assertEquals(401, backend.awaitRequest("/app_start", 5000).status);
        // Checked after the failure callback was seen, so a late success would still be caught.
        assertFalse(ExampleHostActivity.calls.contains("onSDKInitialized:true"));
    }
}
