/*
 * Holds the queue it was built with and calls remove once per run, so running one instance twice
 * drops two batches.
 */
package com.quaderia.sdk.internal.analytics.batch;

import com.quaderia.sdk.internal.analytics.BaseEventQueue;

/**
 * Runs as a TaskExecutor task after a batch was uploaded. Removes the head of the batch queue,
 * the batch that was sent. Throws if the queue is empty.
 */
public final class BatchRemover implements Runnable {
	private BaseEventQueue queue;

	public BatchRemover(BaseEventQueue eventQueue) {
		this.queue = eventQueue;
	}

	@Override
	public final void run() {
		this.queue.remove();
	}
}
