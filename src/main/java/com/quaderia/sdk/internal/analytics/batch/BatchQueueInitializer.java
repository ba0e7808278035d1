package com.quaderia.sdk.internal.analytics.batch;

import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.requests.RequestEvents;
import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.InMemoryObjectQueue;

import java.io.File;
import java.io.IOException;

/**
 * Runs as a TaskExecutor task. Builds the batch queue and posts it in a BatchQueueReadyEvent,
 * which sets BatchQueueManager.queue.
 */
public final class BatchQueueInitializer implements Runnable {
	private File file;
	private FileObjectQueue.Converter storageType;

	public BatchQueueInitializer(File file, FileObjectQueue.Converter storageType) {
		this.file = file;
		this.storageType = storageType;
	}

	@Override
	public final void run() {
		BatchQueue batchQueue = this.createBatchQueue();
		BusHolder.getBus().post(new RequestEvents.BatchQueueReadyEvent(batchQueue));
	}

	// Uses a file-backed store, falling back to memory when the file can't be opened
	private BatchQueue createBatchQueue() {
		boolean fileStoreCreated = true;
		// Stored as "batch_queue" inside the given directory.
		File queueFile = new File(this.file, "batch_queue");

		FileObjectQueue fileStore = null;
		try {
			fileStore = new FileObjectQueue(queueFile, this.storageType);
		} catch (IOException e) {
			fileStoreCreated = false;
		}

		BatchQueue queue;
		if (!fileStoreCreated) {
			InMemoryObjectQueue memoryStore = new InMemoryObjectQueue();
			queue = new BatchQueue(memoryStore);
		} else {
			queue = new BatchQueue(fileStore);
		}

		return queue;
	}
}
