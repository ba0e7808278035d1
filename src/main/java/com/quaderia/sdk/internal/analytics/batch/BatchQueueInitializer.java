package com.quaderia.sdk.internal.analytics.batch;

import com.quaderia.sdk.dependencies.messaging.queue.FileEventStore;
import com.quaderia.sdk.dependencies.messaging.queue.MemoryEventStore;
import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.requests.RequestEvents;

import java.io.File;
import java.io.IOException;

/**
 * Runs as a TaskExecutor task. Builds the batch queue and posts it in a RequestCancelledEvent,
 * which sets BatchQueueManager.queue.
 */
public final class BatchQueueInitializer implements Runnable {
	private File file;
	private FileEventStore.FileStoreListener storageType;

	public BatchQueueInitializer(File file, FileEventStore.FileStoreListener storageType) {
		this.file = file;
		this.storageType = storageType;
	}

	@Override
	public final void run() {
		BatchQueue batchQueue = this.createBatchQueue();
		BusHolder.getBus().post(new RequestEvents.RequestCancelledEvent(batchQueue));
	}

	// Uses a file-backed store, falling back to memory when the file can't be opened
	private BatchQueue createBatchQueue() {
		boolean fileStoreCreated = true;
		// Stored as "batch_queue" inside the given directory.
		File queueFile = new File(this.file, "batch_queue");

		FileEventStore fileStore = null;
		try {
			fileStore = new FileEventStore(queueFile, this.storageType);
		} catch (IOException e) {
			fileStoreCreated = false;
		}

		BatchQueue queue;
		if (!fileStoreCreated) {
			MemoryEventStore memoryStore = new MemoryEventStore();
			queue = new BatchQueue(memoryStore);
		} else {
			queue = new BatchQueue(fileStore);
		}

		return queue;
	}
}
