/*
 * Checks that a package the backend refuses with status 500 stays in the batch queue. On the next
 * upload it is resent unchanged, ahead of the new session's package. The shared runScheduledUpload
 * helper triggers each upload without waiting out its delay.
 */
package com.quaderia.sdk.internal.analytics;

import static com.quaderia.sdk.internal.analytics.AnalyticsUploadTest.runScheduledUpload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.quaderia.sdk.test.SdkTestSupport;
import com.quaderia.stub.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FailedUploadRetryTest extends SdkTestSupport {

    @Test
    public void batchRefusedByTheBackendStaysQueuedAndGoesOutWithTheNextUpload() throws Exception {
        startHost();
        backend.failWith("/package", 500);
        host.pause();
        runScheduledUpload();
        Backend.Recorded failed = backend.awaitRequest("/package", 10000);
        assertEquals(500, failed.status);
        assertEquals(1, AnalyticsAgent.getInstance().batchQueue.queue.size());

        // Passing 0 lifts the failure, as the 204 statuses checked below show.
        backend.failWith("/package", 0);
        // A resume and pause start and end a second session, which gives the next upload a new
        // batch.
        host.resume();
        host.pause();
        runScheduledUpload();
        waitFor("both batches sent and removed", () -> backend.requests("/package").size() >= 3
                && AnalyticsAgent.getInstance().batchQueue.queue.size() == 0);
        List<Backend.Recorded> sent = backend.requests("/package");
        assertEquals(3, sent.size());
        assertEquals(failed.body, sent.get(1).body);
        assertEquals(204, sent.get(1).status);
        assertNotEquals(failed.body, sent.get(2).body);
        assertEquals(204, sent.get(2).status);
    }
}
