/*
 * Batch queue whose every enqueue path goes through enqueueBatch. That posts a BatchEnqueuedEvent
 * on the shared bus, which is what triggers dispatching.
 */
package com.quaderia.sdk.internal.analytics.batch;

import com.quaderia.sdk.dependencies.messaging.queue.Payload;
import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.analytics.BaseEventQueue;
import com.quaderia.sdk.internal.requests.RequestEvents;
import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.InMemoryObjectQueue;

public final class BatchQueue extends BaseEventQueue {

	public BatchQueue(InMemoryObjectQueue store) {
		super(store);
	}

	public BatchQueue(FileObjectQueue store) {
		super(store);
	}

	/**
	 * Every enqueue posts a BatchEnqueuedEvent with the batch and the new size. BatchQueueManager
	 * answers it by dispatching.
	 */
	private void enqueueBatch(BatchPayloadEvent payload) {
		super.enqueue(payload);
		// size() is read after the store call, so the count includes this batch: an empty queue
		// reports 1.
		BusHolder.getBus().post(new RequestEvents.BatchEnqueuedEvent(payload.batch, size()));
	}

	/**
	 * Both overloads cast, so any payload that isn't a BatchPayloadEvent throws before anything is
	 * stored.
	 */
	@Override
	public final void enqueue(Payload payload) {
		enqueueBatch((BatchPayloadEvent) payload);
	}

	@Override
	public final void enqueue(Object payload) {
		enqueueBatch((BatchPayloadEvent) payload);
	}
}
