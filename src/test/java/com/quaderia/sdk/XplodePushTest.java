/*
 * Checks push registration. Without the receive permission, the SDK only logs that it is missing
 * and stores no id. Once the permission is granted, it sends one token to the backend and stores
 * it as the id. A repeated call only updates the stored icon, and an icon id that is not a
 * drawable falls back to the application's icon. Each call works in the background, so the test
 * waits on the log, the shared preferences or the backend's recorded requests.
 */
package com.quaderia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaderia.sdk.test.SdkTestSupport;
import com.quaderia.stub.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class XplodePushTest extends SdkTestSupport {

    private static final String RECEIVE = "com.google.android.c2dm.permission.RECEIVE";

    @Test
    public void registerSendsTheTokenOnceAndNothingWithoutThePermission() throws Exception {
        startHost();
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("quaderia.sdk.preferences", Context.MODE_PRIVATE);

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(RECEIVE);
        XplodePush.register("123456789", android.R.drawable.stat_notify_chat);
        // The refusal shows only in the log under the Xplode.Push tag, so that is what the test
        // waits for.
        waitFor("missing permission logged", () -> ShadowLog.getLogsForTag("Xplode.Push").stream()
                .anyMatch(l -> l.msg.contains("Missing " + RECEIVE)));
        assertEquals(null, prefs.getString("GCM.ID", null));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECEIVE);
        XplodePush.register("123456789", android.R.drawable.stat_notify_chat);
        Backend.Recorded request = backend.awaitRequest("/register_push", 10000);
        assertEquals(204, request.status);
        waitFor("GCM.registered", () -> prefs.getBoolean("GCM.registered", false));
        assertEquals(prefs.getString("GCM.ID", null), request.json().getString("token"));
        assertTrue(request.json().getString("token").startsWith("stub-"));

        // a second call (a new icon, stored first) finds the id registered and sends nothing
        XplodePush.register("123456789", android.R.drawable.stat_notify_more);
        waitFor("new icon stored", () -> prefs.getInt("GCM.icon", 0) == android.R.drawable.stat_notify_more);
        // The short pause gives a second request, if one were sent, time to reach the backend
        // before the count is checked.
        Thread.sleep(300);
        assertEquals(1, backend.requests("/register_push").size());

        // an icon id that is no drawable falls back to the application icon
        XplodePush.register("123456789", 0x7f7fffff);
        waitFor("application icon stored", () -> prefs.getInt("GCM.icon", -1)
                == RuntimeEnvironment.getApplication().getApplicationInfo().icon);
    }
}
