package com.quaderia.sdk.internal.events;

import com.quaderia.sdk.dependencies.messaging.queue.EventSink;
import com.quaderia.sdk.internal.SdkCore;
import com.quaderia.sdk.internal.Session;

public final class EventDispatchTask implements Runnable {

    private EventSink queue;
    private Event event;

    public EventDispatchTask(EventSink pQueue, Event pEvent) {
        this.queue = pQueue;
        this.event = pEvent;
    }

    @Override
    public final void run() {
        // forceNewSession turns true before a start event is stamped and handed to the queue, and
        // false only after an end event is, so both boundary events run with it true.
        if (this.event.name.equalsIgnoreCase("__/session/start")) {
            SdkCore.getInstance().getSessionManager().forceNewSession = true;
        }

        Session sessionData = SdkCore.getInstance().getSessionManager().getCurrentSession();
        // Any sessionId the caller set is overwritten with the current session's id.
        this.event.sessionId = sessionData.sessionId;

        EventHolder holder = new EventHolder(this.event);
        queue.enqueue(holder);

        if (this.event.name.equalsIgnoreCase("__/session/end")) {
            SdkCore.getInstance().getSessionManager().forceNewSession = false;
        }
    }
}
