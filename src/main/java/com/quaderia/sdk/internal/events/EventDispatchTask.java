package com.quaderia.sdk.internal.events;

import com.quaderia.sdk.dependencies.c.b.j;
import com.quaderia.sdk.internal.SdkCore;

public final class EventDispatchTask implements Runnable {

    private j queue;
    private Event event;

    public EventDispatchTask(j pQueue, Event pEvent) {
        this.queue = pQueue;
        this.event = pEvent;
    }

    @Override
    public final void run() {
        // sessionReady turns true before a start event is stamped and handed to the queue, and
        // false only after an end event is, so both boundary events run with it true.
        if (this.event.name.equalsIgnoreCase("__/session/start")) {
            SdkCore.getInstance().getPendingStore().sessionReady = true;
        }

        SessionData sessionData = SdkCore.getInstance().getPendingStore().getCurrentSession();
        // Any sessionId the caller set is overwritten with the current session's id.
        this.event.sessionId = sessionData.sessionId;

        EventHolder holder = new EventHolder(this.event);
        queue.a(holder);

        if (this.event.name.equalsIgnoreCase("__/session/end")) {
            SdkCore.getInstance().getPendingStore().sessionReady = false;
        }
    }
}
