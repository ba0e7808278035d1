package com.quaderia.sdk.dependencies.messaging.queue;

import java.io.Serializable;

/**
 * Marker for the entries an EventSink stores; they must be Serializable to survive in a file queue.
 */
public interface Payload extends Serializable {
}
