/*
 * Adapts either a file-backed or an in-memory tape queue to BaseEventQueue, so callers get one
 * type whichever store EventQueueInitializer managed to open.
 */
package com.quaderia.sdk.internal.events;

import com.squareup.tape.FileObjectQueue;
import com.squareup.tape.InMemoryObjectQueue;
import com.quaderia.sdk.internal.analytics.BaseEventQueue;

public final class EventStore extends BaseEventQueue {

    public EventStore(InMemoryObjectQueue pMemoryStore) {
        super(pMemoryStore);
    }

    public EventStore(FileObjectQueue pStore) {
        super(pStore);
    }
}
