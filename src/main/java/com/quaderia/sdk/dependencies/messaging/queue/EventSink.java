/*
 * Wraps a Tape ObjectQueue behind synchronized methods, so every thread works against one store
 * through one lock. A consumer peeks at the head, processes it, then removes it.
 */
package com.quaderia.sdk.dependencies.messaging.queue;

import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.InMemoryObjectQueue;
import com.squareup.tape.ObjectQueue;

/**
 * A queue of payloads kept in a Tape object queue, either on file or in memory. Its methods are
 * synchronized because the queue is filled and drained from different threads.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class EventSink {

	private final ObjectQueue store;

	public EventSink(FileObjectQueue store) {
		this.store = store;
	}

	// The two constructors accept only the file or in-memory Tape queue types.
	public EventSink(InMemoryObjectQueue store) {
		this.store = store;
	}

	public synchronized void enqueue(Payload payload) {
		this.store.add(payload);
	}

	public synchronized void enqueue(Object payload) {
		this.store.add(payload);
	}

	/**
	 * The head of the queue without removing it, or null when the queue is empty.
	 */
	public synchronized Object peek() {
		return this.store.peek();
	}

	public synchronized int size() {
		return this.store.size();
	}

	/**
	 * Removes the head of the queue. Throws when the queue is empty.
	 */
	public synchronized void remove() {
		// peek and remove each take the lock separately, so a caller that must remove exactly what
		// it peeked has to keep other consumers out between the two calls.
		this.store.remove();
	}
}
