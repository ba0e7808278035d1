package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;

import com.quaderia.sdk.example.ExampleHostActivity;
import com.quaderia.sdk.test.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitializeTest extends SdkTestSupport {

    @Test
    public void initializeWithTheCatalogKeyReportsSuccess() throws Exception {
        startHost();
        waitFor("onSDKInitialized", () -> ExampleHostActivity.calls.contains("onSDKInitialized:true"));
        assertEquals(200, backend.awaitRequest("/app_start", 5000).status);
    }
}
