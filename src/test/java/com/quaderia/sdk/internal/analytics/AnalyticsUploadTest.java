/*
 * Checks that a host session reaches the backend as one analytics package. Pausing the host ends
 * the session and schedules an upload, which the test runs at once instead of waiting two minutes.
 * The package must carry the app key, the idid and a single session whose events begin with the
 * session-start event and end with the session-end event. Once sent, the batch must leave the
 * queue.
 */
package com.quaderia.sdk.internal.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.utils.SdkDataProvider;
import com.quaderia.sdk.internal.utils.concurrent.TaskExecutor;
import com.quaderia.sdk.test.SdkTestSupport;
import com.quaderia.stub.backend.Backend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploadTest extends SdkTestSupport {

    @Test
    public void sessionOfTheHostIsUploadedAsOnePackageWhenTheUploadTimeComes() throws Exception {
        startHost();
        host.pause();
        runScheduledUpload();

        Backend.Recorded sent = backend.awaitRequest("/package", 10000);
        assertEquals(204, sent.status);
        JSONObject batch = sent.json();
        assertEquals(APP_KEY, batch.getString("appHandle"));
        assertEquals(SdkDataProvider.getInstance().getIdid(), batch.getString("idid"));
        JSONArray sessions = batch.getJSONArray("sessions");
        assertEquals(1, sessions.length());
        JSONObject session = sessions.getJSONObject(0);
        assertEquals(SdkCore.getSessionManager().getCurrentSession().sessionId, session.getString("sessionId"));
        JSONArray events = session.getJSONArray("events");
        assertEquals("__/session/start", events.getJSONObject(0).getString("name"));
        assertEquals("__/session/end", events.getJSONObject(events.length() - 1).getString("name"));

        waitFor("sent batch removed", () -> AnalyticsAgent.getInstance().batchQueue.queue.size() == 0);
        assertEquals(1, backend.requests("/package").size());
    }

    /**
     * Lets the SDK's ordered event thread store what onPause recorded, then runs the upload that
     * onPause scheduled (two minutes ahead) as its time would.
     */
    public static void runScheduledUpload() throws Exception {
        CountDownLatch stored = new CountDownLatch(1);
        // The event executor runs tasks in order, so the latch opens only after everything queued
        // before it, including what onPause recorded, has run.
        TaskExecutor.getInstance().executeEventTask(stored::countDown);
        assertTrue(stored.await(10, TimeUnit.SECONDS));

        // Reflection reaches the private scheduledTasks list, which must hold exactly the one
        // pending upload.
        Field field = AnalyticsAgent.class.getDeclaredField("scheduledTasks");
        field.setAccessible(true);
        List<?> scheduled = (List<?>) field.get(AnalyticsAgent.getInstance());
        assertEquals(1, scheduled.size());
        ScheduledFuture<?> upload = (ScheduledFuture<?>) scheduled.get(0);
        // More than 110 seconds remaining identifies the task as the two-minute upload, with slack
        // for the time already elapsed.
        assertTrue(upload.getDelay(TimeUnit.MILLISECONDS) > 110000);
        ((Runnable) upload).run();
    }
}
