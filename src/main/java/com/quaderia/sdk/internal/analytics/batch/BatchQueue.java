package com.quaderia.sdk.internal.analytics.batch;

import com.quaderia.sdk.dependencies.messaging.queue.FileEventStore;
import com.quaderia.sdk.dependencies.messaging.queue.MemoryEventStore;
import com.quaderia.sdk.dependencies.messaging.queue.Payload;
import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.analytics.BaseEventQueue;
import com.quaderia.sdk.internal.requests.RequestEvents;

public final class BatchQueue extends BaseEventQueue {

	public BatchQueue(MemoryEventStore store) {
		super(store);
	}

	public BatchQueue(FileEventStore store) {
		super(store);
	}

	/**
	 * Every enqueue posts a RequestErrorEvent with the batch and the new size. BatchQueueManager
	 * answers it by dispatching.
	 */
	private void enqueueBatch(BatchPayloadEvent payload) {
		super.enqueue(payload);
		BusHolder.getBus().post(new RequestEvents.RequestErrorEvent(payload.batch, size()));
	}

	/**
	 * Both overloads accept only BatchPayloadEvent; anything else throws ClassCastException.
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
