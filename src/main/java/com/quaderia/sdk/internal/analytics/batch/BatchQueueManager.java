package com.quaderia.sdk.internal.analytics.batch;

import com.quaderia.sdk.internal.analytics.BatchQueueHolder;
import com.quaderia.sdk.internal.requests.RequestEvents;
import com.quaderia.sdk.internal.utils.concurrent.TaskExecutor;
import com.squareup.otto.Subscribe;
import com.squareup.tape.FileObjectQueue;

import java.io.File;

/**
 * Holds the batch queue and uploads its head one batch at a time, driven by bus events.
 */
public final class BatchQueueManager extends BatchQueueHolder {

	public BatchQueueManager(File file, FileObjectQueue.Converter storageType) {
		super(file, storageType);
	}

	private void uploadNextBatch() {
		if (this.queue == null) {
			return;
		}

		// On the ordered event thread, so a dispatch never peeks a sent batch before BatchRemover drops it.
		TaskExecutor.getInstance().executeEventTask(new BatchDispatcher(this.queue));
	}

	/**
	 * After a BatchUploadedEvent, BatchRemover removes the sent head and the next batch is
	 * dispatched.
	 */
	@Subscribe
	public final void onBatchUploaded(RequestEvents.BatchUploadedEvent event) {

		new java.lang.StringBuilder("Batch uploded. Batch queue size is ").append(queue.size());

		// If there is another payload, dequeue it.
		if (this.queue.size() > 0) {
			if (this.queue != null) {
				TaskExecutor.getInstance().executeEventTask(new BatchRemover(this.queue));
			}

			uploadNextBatch();
		}
	}

	/**
	 * BatchQueue posts this on every enqueue, so each new batch triggers a dispatch.
	 */
	@Subscribe
	public final void onBatchEnqueued(RequestEvents.BatchEnqueuedEvent event) {
		uploadNextBatch();
	}

	/**
	 * Delivers the queue built by BatchQueueInitializer. Until then queue is null.
	 */
	@Subscribe
	public final void onBatchQueueInitialized(RequestEvents.BatchQueueReadyEvent event) {
		queue = event.queue;
	}
}
