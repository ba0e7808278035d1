/*
 * Records events. enqueue hands each Event to the event executor as an EventDispatchTask, which
 * stamps the session id and writes the event to the store. The store arrives later over the bus as
 * an EventQueueReadyEvent, so enqueue rejects events until that has happened.
 */
package com.quaderia.sdk.internal.events;

import com.squareup.otto.Subscribe;
import com.squareup.tape.FileObjectQueue;
import com.quaderia.sdk.internal.requests.RequestEvents;
import com.quaderia.sdk.internal.analytics.BatchQueueHolder;
import com.quaderia.sdk.internal.utils.concurrent.TaskExecutor;

import java.io.File;

public final class EventQueue extends BatchQueueHolder {

    public EventQueue(File pFile, FileObjectQueue.Converter pConverter) {
        super(pFile, pConverter);
    }

    public final boolean enqueue(Event pEvent) {
        // Before the ready event arrives the event is dropped and false is returned. A true result
        // only means the task was scheduled, not that the event was stored.
        if (this.queue == null) {
            return false;
        }

        TaskExecutor.getInstance().executeEventTask(new EventDispatchTask(this.queue, pEvent));

        return true;
    }

    @Subscribe
    public final void onEventTaskQueueInitialized(RequestEvents.EventQueueReadyEvent pEvent) {
        // Replaces any earlier queue, so the latest EventQueueReadyEvent wins.
        this.queue = pEvent.queue;
    }
}
