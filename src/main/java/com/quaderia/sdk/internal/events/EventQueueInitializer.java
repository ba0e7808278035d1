/*
 * Creates the event store and announces it. run opens a file-backed queue named "event_queue" in
 * the given directory, falls back to an in-memory queue when that fails, wraps the result in an
 * EventStore and posts it on the bus as an EventQueueReadyEvent. Because EventQueue accepts events
 * only after that post, run must complete before EventQueue.enqueue can return true.
 */
package com.quaderia.sdk.internal.events;

import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.InMemoryObjectQueue;
import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.requests.RequestEvents;

import java.io.File;
import java.io.IOException;

public final class EventQueueInitializer implements Runnable {

	private FileObjectQueue.Converter converter;
	private File dir;

	public EventQueueInitializer(File pDir, FileObjectQueue.Converter pConverter) {
        this.dir = pDir;
        this.converter = pConverter;
    }

    @Override
    public final void run() {
        // Builds the store first, then announces it as the EventQueueReadyEvent that
        // EventQueue.onEventTaskQueueInitialized accepts.
        EventStore queue = this.createQueue();
        BusHolder.getBus().post(new RequestEvents.EventQueueReadyEvent(queue));
    }

    private EventStore createQueue() {
        File storeFile = new File(this.dir, "event_queue");
        boolean success = true;
        FileObjectQueue queue = null;

        try {
            // The converter turns entries to and from bytes in the file; any IOException while
            // opening it sends control to the in-memory fallback.
            queue = new FileObjectQueue(storeFile, this.converter);
        } catch (IOException pE) {
            success = false;
        }

        // Falls back to an in-memory store when the file store cannot be opened
        EventStore eventStore;
        if (!success) {
            // Entries in this store live only in memory and are lost when the process ends.
            InMemoryObjectQueue memoryStore = new InMemoryObjectQueue();
            eventStore = new EventStore(memoryStore);
        } else {
            eventStore = new EventStore(queue);
        }

        return eventStore;
    }
}
