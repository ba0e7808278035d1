/*
 * Checks the singleton request queue's dependency handling. A request that names a failing request
 * as its dependency must leave the pending set without running, and whoever waits on its result
 * must be released with null. A latch holds the failing request back from throwing until the
 * dependent is enqueued. The failure therefore arrives while the dependent is already waiting on
 * it.
 */
package com.quaderia.sdk.internal.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest {

    @Test
    public void aRequestWhoseDependencyFailsIsDroppedAndItsWaitersReleased() throws Exception {
        CountDownLatch dependentQueued = new CountDownLatch(1);
        NetworkRequest failing = new NetworkRequest(-2L, null) {
            @Override
            public Object performRequest() throws HttpStatusException {
                try {
                    // Blocks the worker until the dependent is queued. The 10 s cap keeps the wait
                    // bounded, and an interrupt just ends the wait early.
                    dependentQueued.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                throw new HttpStatusException(-2);
            }

            @Override
            public int getPriority() {
                return 500;
            }
        };
        RequestQueue queue = RequestQueue.getInstance();
        queue.enqueue(failing);
        // The dependency set holds the failing request's id, which ties this request to that one.
        NetworkRequest dependent = new NetworkRequest(-2L, new HashSet(Collections.singleton(failing.getRequestId()))) {
            @Override
            public Object performRequest() {
                return "ran";
            }

            @Override
            public int getPriority() {
                return 500;
            }
        };
        queue.enqueue(dependent);
        dependentQueued.countDown();

        // awaitResult runs on another thread so that get's 10 s timeout bounds the wait. A null
        // result shows the waiter was released without this request running, since running it
        // returns "ran".
        Future<Object> result = Executors.newSingleThreadExecutor().submit(dependent::awaitResult);
        assertNull(result.get(10, TimeUnit.SECONDS));
        // pending is read while holding its own monitor, so the read does not overlap code that
        // locks the same set.
        synchronized (queue.pending) {
            assertFalse(queue.pending.contains(dependent));
        }
    }
}
