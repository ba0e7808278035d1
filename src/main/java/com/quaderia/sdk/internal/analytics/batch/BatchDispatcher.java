package com.quaderia.sdk.internal.analytics.batch;

import com.quaderia.sdk.internal.analytics.BaseEventQueue;
import com.quaderia.sdk.internal.network.RequestQueue;
import com.quaderia.sdk.internal.network.tasks.PackageRequestTask;

public final class BatchDispatcher implements Runnable {
	private BaseEventQueue queue;

	public BatchDispatcher(BaseEventQueue eventQueue) {
		this.queue = eventQueue;
	}

	@Override
	public final void run() {
		try {
			// Peeks without removing. The batch stays queued until BatchQueueManager removes it
			// after a BatchUploadedEvent.
			BatchPayloadEvent payload = (BatchPayloadEvent) this.queue.peek();
			if (payload != null) {
				PackageRequestTask task = new PackageRequestTask(payload.batch);
				RequestQueue.getInstance().enqueue(task);
			}
		} catch (Exception e) {
			// Drop all queued batches when dispatching fails
			while (this.queue.size() > 0) {
				this.queue.remove();
			}
		}
	}
}
