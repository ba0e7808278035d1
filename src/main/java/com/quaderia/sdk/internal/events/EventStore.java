package com.quaderia.sdk.internal.events;

import com.quaderia.sdk.dependencies.c.b.b;
import com.quaderia.sdk.dependencies.c.b.c;
import com.quaderia.sdk.internal.analytics.BaseEventQueue;

/**
 * Both constructors only hand the chosen backing store to the base class.
 */
public final class EventStore extends BaseEventQueue {

    public EventStore(c pMemoryStore) {
        super(pMemoryStore);
    }

    public EventStore(b pStore) {
        super(pStore);
    }
}
