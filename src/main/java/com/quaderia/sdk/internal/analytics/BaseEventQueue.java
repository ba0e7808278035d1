/*
 * Base for the batch queue: it hands either an in-memory or a file-backed Tape store straight to
 * EventSink.
 */
package com.quaderia.sdk.internal.analytics;

import com.quaderia.sdk.dependencies.messaging.queue.EventSink;
import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.InMemoryObjectQueue;

public abstract class BaseEventQueue extends EventSink {

	public BaseEventQueue(InMemoryObjectQueue store) {
		super(store);
	}

	public BaseEventQueue(FileObjectQueue store) {
		super(store);
	}
}
