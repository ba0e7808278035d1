/*
 * Checks the SDK's handling of uncaught exceptions. A crash whose stack passes through SDK code is
 * recorded as a crash event, while one in host-only code is not. Both still reach the handler that
 * was installed before the SDK started. The recorded crash is read back from the analytics upload
 * that runScheduledUpload triggers after the host pauses.
 */
package com.quaderia.sdk.internal.utils;

import static com.quaderia.sdk.internal.analytics.AnalyticsUploadTest.runScheduledUpload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaderia.sdk.Xplode;
import com.quaderia.sdk.test.SdkTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest extends SdkTestSupport {

    @Test
    public void onlyCrashesInSdkCodeAreRecordedAndAllReachThePreviousHandler() throws Exception {
        List<Throwable> previous = new CopyOnWriteArrayList<>();
        // The handler is set before startHost, so it is the one already in place when the SDK
        // starts.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.add(e));
        startHost();

        // A null activity makes showPromotion throw IllegalArgumentException with SDK frames on
        // the new thread's stack.
        crashThread(() -> Xplode.showPromotion(null, "grid_bp"));
        // host code with no SDK frame on the stack
        crashThread(List.of()::clear);
        // Both threads have been joined, so both exceptions have already been passed on, in the
        // order the threads ran.
        assertEquals(2, previous.size());
        assertTrue(previous.get(0) instanceof IllegalArgumentException);
        assertTrue(previous.get(1) instanceof UnsupportedOperationException);

        // The host is paused before the scheduled upload is run.
        host.pause();
        runScheduledUpload();
        // The upload is awaited for up to 10 s. Crash events are then searched for across every
        // session in it.
        JSONArray sessions = backend.awaitRequest("/package", 10000).json().getJSONArray("sessions");
        List<String> crashTraces = new ArrayList<>();
        for (int i = 0; i < sessions.length(); i++) {
            JSONArray events = sessions.getJSONObject(i).getJSONArray("events");
            for (int j = 0; j < events.length(); j++) {
                JSONObject event = events.getJSONObject(j);
                if (event.getString("name").equals("__/error/crash")) {
                    crashTraces.add(event.getJSONObject("parameters").getString("stacktrace"));
                }
            }
        }
        // Exactly one crash event: the host-only crash left none.
        assertEquals(1, crashTraces.size());
        assertTrue(crashTraces.get(0), crashTraces.get(0).startsWith(
                "java.lang.IllegalArgumentException: Activity argument must not be null!"));
        // The trace must pass through SdkCore.showPromotion, which places the crash in SDK code.
        assertTrue(crashTraces.get(0), crashTraces.get(0).contains("at com.quaderia.sdk.internal.SdkCore.showPromotion("));
    }

    /**
     * Runs the code on a new thread and joins it. The default handler runs on the dying thread
     * before it ends, so the exception has been handled by the time this returns.
     */
    private static void crashThread(Runnable code) throws InterruptedException {
        Thread thread = new Thread(code);
        thread.start();
        thread.join();
    }
}
