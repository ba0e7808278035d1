/*
 * Groups the bus messages that announce queue readiness and batch progress. EventQueueReadyEvent
 * is posted by EventQueueInitializer and consumed by EventQueue.onEventTaskQueueInitialized, which
 * adopts the queue it carries.
 */
package com.quaderia.sdk.internal.requests;

import com.quaderia.sdk.internal.analytics.BaseEventQueue;
import com.quaderia.sdk.internal.analytics.batch.BatchPayload;

public final class RequestEvents {

    public static final class EventQueueReadyEvent {

        public BaseEventQueue queue;

        public EventQueueReadyEvent(BaseEventQueue pQueue) {
            this.queue = pQueue;
        }
    }

    /**
     * Same shape as EventQueueReadyEvent, but announces the batch queue.
     */
    public static final class BatchQueueReadyEvent {

        public BaseEventQueue queue;

        public BatchQueueReadyEvent(BaseEventQueue pQueue) {
            this.queue = pQueue;
        }
    }

    public static final class BatchUploadedEvent {

        private BatchPayload batch;

        public BatchUploadedEvent(BatchPayload pBatch) {
            this.batch = pBatch;
        }
    }

    public static final class BatchEnqueuedEvent {

        /**
         * Queue size as supplied by the poster of the event, next to the batch it refers to.
         */
        private int queueSize;
        private BatchPayload batch;

        public BatchEnqueuedEvent(BatchPayload pBatch, int pQueueSize) {
            this.batch = pBatch;
            this.queueSize = pQueueSize;
        }
    }

    /**
     * Carries no data; its type alone signals the failure.
     */
    public static final class BatchUploadFailedEvent {

    }
}
