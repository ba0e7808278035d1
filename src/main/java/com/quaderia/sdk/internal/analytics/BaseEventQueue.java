package com.quaderia.sdk.internal.analytics;

import com.quaderia.sdk.dependencies.messaging.queue.EventSink;
import com.quaderia.sdk.dependencies.messaging.queue.FileEventStore;
import com.quaderia.sdk.dependencies.messaging.queue.MemoryEventStore;

/**
 * A queue backed by either an in-memory or a file event store, chosen by constructor.
 */
public abstract class BaseEventQueue extends EventSink {

	public BaseEventQueue(MemoryEventStore store) {
		super(store);
	}

	public BaseEventQueue(FileEventStore store) {
		super(store);
	}
}
