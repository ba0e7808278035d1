package com.quaderia.sdk.internal.events;

import com.quaderia.sdk.dependencies.c.b.b;
import com.quaderia.sdk.dependencies.c.b.c;
import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.requests.RequestEvents;

import java.io.File;
import java.io.IOException;

public final class EventQueueInitializer implements Runnable {

	private b.a storeListener;
	private File dir;

	public EventQueueInitializer(File pDir, b.a pStoreListener) {
        this.dir = pDir;
        this.storeListener = pStoreListener;
    }

    @Override
    public final void run() {
        // Builds the store first, then announces it as the RequestDispatchEvent that
        // EventQueue.onEventTaskQueueInitialized accepts.
        EventStore queue = this.createQueue();
        BusHolder.getBus().b(new RequestEvents.RequestDispatchEvent(queue));
    }

    private EventStore createQueue() {
        // The store file is "event_queue" inside dir.
        File storeFile = new File(this.dir, "event_queue");
        boolean success = true;
        b queue = null;

        try {
            queue = new b(storeFile, this.storeListener);
        } catch (IOException pE) {
            success = false;
        }

        // Falls back to an in-memory store when the file store cannot be opened
        EventStore eventStore;
        if (!success) {
            c memoryStore = new c();
            eventStore = new EventStore(memoryStore);
        } else {
            eventStore = new EventStore(queue);
        }

        return eventStore;
    }
}
