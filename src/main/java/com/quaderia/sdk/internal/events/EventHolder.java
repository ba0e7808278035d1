/*
 * Wraps an Event as a queue Payload so EventDispatchTask can hand it to the event sink; the nested
 * EventListener is a one-method callback that receives an Event.
 */
package com.quaderia.sdk.internal.events;

import com.quaderia.sdk.dependencies.messaging.queue.Payload;

import java.io.Serializable;

public final class EventHolder implements Payload, Serializable {

    public Event event;

    /**
     * Leaves event null until it is assigned.
     */
    public EventHolder() {

    }

    public EventHolder(Event pEvent) {
        this.event = pEvent;
    }

    public interface EventListener {
        void onEvent(Event pEvent);
    }
}
