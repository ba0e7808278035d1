/*
 * Base for queued network calls. RequestQueue gives a request an id, waits until every dependency
 * id has succeeded, then runs execute on a worker. execute calls the subclass's performRequest,
 * stores the result and posts a success or failure event on the bus. A ConditionVariable that
 * starts closed lets other threads block in awaitResult until execute finishes, or until
 * RequestQueue releases the request after one of its dependencies fails.
 */
package com.quaderia.sdk.internal.network;

import android.os.ConditionVariable;

import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.requests.RequestResultEvents;

import java.util.HashSet;
import java.util.Set;

public abstract class NetworkRequest {

    protected static final HashSet NO_DEPENDENCIES = new HashSet();
    protected Set dependencyIds;
    /**
     * Starts closed, so awaitResult blocks even when it is called before execute begins.
     */
    protected ConditionVariable lock = new ConditionVariable(false);
    /**
     * -2 means unassigned; RequestQueue.enqueue replaces it with the next counter value, and
     * execute refuses to run while it is still -2.
     */
    protected long requestId;
    public long createdAt;
    protected Object result;
    private String description;
    protected boolean cancelled;

    public NetworkRequest(long pRequestId, Set pDependencyIds) {
        this.requestId = pRequestId;
        this.dependencyIds = pDependencyIds;
        this.createdAt = System.currentTimeMillis();
        // For id 7 this reads "Request { ID: 7, type: " followed by the subclass's simple name and
        // " }".
        this.description = "Request { ID: " + this.requestId + ", type: " + this.getClass().getSimpleName() + " }";
    }

    public final Object execute() {
        if(this.requestId == -2L) {
            throw new RuntimeException("You cannot execute tasks outside of the network queue.");
        } else {
            // Closed again on every run, so waiters of a repeated execute wait for the new result.
            this.lock.close();
            this.result = null;

            try {
                try {
                    this.result = this.performRequest();
                    this.notifySucceeded();
                } catch (HttpStatusException e) {
                    this.notifyFailed(e.statusCode);
                }
            } finally {
                // In finally, so an exception from performRequest still releases threads blocked
                // in awaitResult.
                this.lock.open();
            }

            return this.result;
        }
    }

    public abstract Object performRequest() throws HttpStatusException;

    public final void cancel() {
        // Only sets the flag; nothing in this class interrupts a performRequest that is already
        // running.
        this.cancelled = true;
    }

    public final void notifyFailed(int pCode) {
        BusHolder.getBus().post(new RequestResultEvents.RequestFailedEvent(this, pCode));
    }

    public final void notifySucceeded() {
        BusHolder.getBus().post(new RequestResultEvents.RequestSucceededEvent(this));
    }

    public final Object awaitResult() {
        // Returns null when the request failed, or when it was released because a dependency
        // failed.
        this.lock.block();
        return this.result;
    }

    public final void setRequestId(long pId) {
        this.requestId = pId;
        this.description = "Request { ID: " + pId + ", type: " + this.getClass().getSimpleName() + " }";
    }

    /**
     * RequestQueue.PriorityComparator runs lower values first.
     */
    public abstract int getPriority();

    public final long getRequestId() {
        return this.requestId;
    }

    public final Set getDependencyIds() {
        // Never returns null. NO_DEPENDENCIES is one shared set, so callers must not modify it.
        return this.dependencyIds == null ? NO_DEPENDENCIES : this.dependencyIds;
    }

    @Override
    public String toString() {
        return this.description;
    }

    public final boolean isCancelled() {
        return this.cancelled;
    }
}
