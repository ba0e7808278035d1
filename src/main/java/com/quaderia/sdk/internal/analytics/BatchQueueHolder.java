/*
 * Holds the directory and converter a batch queue is built from; queue stays null until
 * BatchQueueManager receives a BatchQueueReadyEvent.
 */
package com.quaderia.sdk.internal.analytics;

import com.squareup.tape.FileObjectQueue;

import java.io.File;

public abstract class BatchQueueHolder {
	public File file;
	public FileObjectQueue.Converter storageType;
	public BaseEventQueue queue;

	public BatchQueueHolder(File file, FileObjectQueue.Converter storageType) {
		this.file = file;
		this.storageType = storageType;
	}
}
