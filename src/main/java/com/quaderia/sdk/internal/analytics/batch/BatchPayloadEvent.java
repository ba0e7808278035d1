/*
 * Serializable wrapper that carries a BatchPayload through the batch queue; the no-arg constructor
 * leaves batch null.
 */
package com.quaderia.sdk.internal.analytics.batch;

import com.quaderia.sdk.dependencies.messaging.queue.Payload;

import java.io.Serializable;

public final class BatchPayloadEvent implements Payload, Serializable {
	BatchPayload batch;

	public BatchPayloadEvent() {}

	public BatchPayloadEvent(BatchPayload batchPayload) {
		this.batch = batchPayload;
	}
}
