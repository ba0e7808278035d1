/*
 * Runs one process-wide scheduler for NetworkRequest objects. enqueue assigns ids and adds
 * requests to a priority queue, and a daemon thread started by the constructor repeatedly picks
 * the best request whose dependency ids have all succeeded, then hands it to the network executor.
 * Outcomes return as bus events: a success adds the id to completedIds so its dependents become
 * eligible, and a failure adds it to failedIds and drops its direct dependents. The pending
 * queue's monitor guards pending, completedIds and failedIds and carries the wait/notifyAll
 * signalling.
 */
package com.quaderia.sdk.internal.network;

import com.quaderia.sdk.internal.BusHolder;
import com.quaderia.sdk.internal.requests.RequestResultEvents;
import com.quaderia.sdk.internal.utils.concurrent.TaskExecutor;
import com.squareup.otto.Subscribe;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;

public final class RequestQueue implements Runnable {

    /**
     * Created in the static initializer, so the worker thread starts when the class is first
     * initialized.
     */
    static RequestQueue INSTANCE;
    protected boolean running;
    protected Thread workerThread;
    protected PriorityQueue pending;
    /**
     * Requests handed to the executor, keyed by id, until a result event or cancel removes them.
     * It is a concurrent map because run and cancel use it outside the pending lock.
     */
    protected ConcurrentHashMap active;
    /**
     * Ids that succeeded, plus -1 after markAppStartCompleted; nothing in this class removes ids
     * from it.
     */
    protected LinkedHashSet completedIds;
    protected LinkedHashSet failedIds;
    /**
     * Id counter, advanced only under the pending lock; on a fresh queue the first two unassigned
     * requests get ids 0 and 1.
     */
    protected long nextId;

    public static RequestQueue getInstance() {
        return INSTANCE;
    }

    static {
        INSTANCE = new RequestQueue();
    }

    protected RequestQueue() {
        this.pending = new PriorityQueue(10, new RequestQueue.PriorityComparator());
        this.active = new ConcurrentHashMap();
        this.completedIds = new LinkedHashSet();
        this.failedIds = new LinkedHashSet();
        this.nextId = 0L;
        this.running = false;
        // Registers for RequestSucceededEvent and RequestFailedEvent before the worker starts.
        BusHolder.getBus().register(this);
        this.running = true;
        this.workerThread = new Thread(this);
        // Daemon, so the worker does not keep the process alive.
        this.workerThread.setDaemon(true);
        this.workerThread.setName("Xplode Network");
        this.workerThread.start();
    }

    public final void enqueue(final NetworkRequest pRequest) {
        if(this.workerThread == null) {
            throw new IllegalStateException("This network request queue has been shut down!");
        } else {
            synchronized (this.pending) {
                // Only requests still at -2 get a new id; an id assigned earlier is kept, so
                // references to it in other requests' dependencies still match.
                if(pRequest.getRequestId() == -2L) {
                    pRequest.setRequestId(this.nextId++);
                }

                this.pending.add(pRequest);
                new StringBuilder("Queued new request ").append(pRequest.toString());
                // Wakes takeNext so it rescans with the new request included.
                this.pending.notifyAll();
            }
        }
    }

    /**
     * Searches pending first and stops at the first id match. Only if nothing matched does it drop
     * the request from active and set its cancelled flag. A request removed from pending posts no
     * result event, so requests depending on it are neither released nor failed by this call.
     */
    public final void cancel(NetworkRequest pRequest) {
        synchronized (this.pending) {
            Iterator activeRequest = this.pending.iterator();

            while (activeRequest.hasNext()) {
                NetworkRequest it = (NetworkRequest) activeRequest.next();
                if (it.getRequestId() == pRequest.getRequestId()) {
                    activeRequest.remove();
                    return;
                }
            }
        }

        NetworkRequest inFlight;
        if((inFlight = (NetworkRequest) this.active.remove(Long.valueOf(pRequest.getRequestId()))) != null) {
            inFlight.cancel();
        }

    }

    @Override
    public final void run() {
        while(this.running) {
            try {
                NetworkRequest next = this.takeNext();

                if(next != null) {
                    final NetworkRequest request = next;
                    // Added to active before the task is scheduled, so cancel can find it while it
                    // is in flight.
                    this.active.put(Long.valueOf(next.getRequestId()), next);
                    final long startTime = System.currentTimeMillis();
                    // execute runs on the executor rather than on this thread, so the loop can
                    // pick the next ready request while earlier ones are still running.
                    TaskExecutor.getInstance().executeNetworkTask(new Runnable() {

                        @Override
                        public final void run() {
                            new StringBuilder("---- Starting request ").append(request.toString());
                            request.execute();
                            new StringBuilder("---- Request done, took ").append(System.currentTimeMillis() - startTime).append(" ms.");
                        }
                    });
                }
            } catch (InterruptedException pE) {
            }
        }

    }

    // Waits for the first queued request whose tagged request ids have all succeeded
    private NetworkRequest takeNext() throws InterruptedException {
        NetworkRequest selected;
        synchronized (this.pending) {
            NetworkRequest result = null;

            while (result == null) {
                // The PriorityQueue's iterator order is not priority order, so the whole queue is
                // scanned: of the requests whose dependencies are all in completedIds, the first in
                // priority order wins.
                Iterator it = this.pending.iterator();

                while (it.hasNext()) {
                    NetworkRequest request = (NetworkRequest) it.next();
                    boolean dependencyFound = true;
                    Iterator dependencies = request.getDependencyIds().iterator();

                    // A request with no dependencies is ready at once. They must be Long ids, or the cast
                    // fails.
                    while (dependencies.hasNext()) {
                        Long dependency = (Long) dependencies.next();
                        if (!this.completedIds.contains(dependency)) {
                            dependencyFound = false;
                        }
                    }

                    // Strictly less keeps the earlier of equal priorities. Ready requests with
                    // priorities 3 then 1 give 1 - 3 = -2 < 0, so the priority-1 request is taken,
                    // and a later ready request with priority 1 does not replace it.
                    if (dependencyFound && (result == null || this.pending.comparator().compare(request, result) < 0)) {
                        result = request;
                    }
                }

                if (result == null) {
                    // Sleeps until enqueue, markAppStartCompleted or a result handler calls notifyAll, then
                    // rescans from the start.
                    this.pending.wait();
                }
            }

            // Removed while the lock is still held, so the chosen request cannot be picked twice.
            this.pending.remove(result);
            selected = result;
        }

        return selected;
    }

    public final void markAppStartCompleted() {
        synchronized (this.pending) {
            // Marks -1 as completed, so requests that depend on -1 can become ready, and wakes the
            // picker.
            this.completedIds.add(-1L);
            this.pending.notifyAll();
        }
    }

    @Subscribe
    public final void requestSucceeded(RequestResultEvents.RequestSucceededEvent pEvent) {
        synchronized (this.pending) {
            new StringBuilder("Request ").append(pEvent.request).append(" succeeded, adding to successful request list.");
            this.active.remove(Long.valueOf(pEvent.request.getRequestId()));
            // Adding the id is what lets takeNext choose requests that list it as a dependency.
            this.completedIds.add(Long.valueOf(pEvent.request.getRequestId()));
            this.pending.notifyAll();
        }
    }

    @Subscribe
    public final void requestFailed(RequestResultEvents.RequestFailedEvent pEvent) {
        synchronized (this.pending) {
            this.failedIds.add(Long.valueOf(pEvent.request.getRequestId()));
            new StringBuilder("Request ").append(pEvent.request).append(" failed, adding to failed request queue...");
            this.active.remove(Long.valueOf(pEvent.request.getRequestId()));
            Iterator queueIterator = this.pending.iterator();

            while (queueIterator.hasNext()) {
                NetworkRequest request = (NetworkRequest) queueIterator.next();
                // A queued request that depends on the failed id is reported failed with code -3,
                // taken from pending and its waiters released with no result.
                if (request.getDependencyIds().contains(Long.valueOf(pEvent.request.getRequestId()))) {
                    // Posts code -3, so listeners can tell a dependency failure from an HTTP
                    // status.
                    request.notifyFailed(-3);
                    queueIterator.remove();
                    // Opens the lock so threads in awaitResult return null instead of blocking,
                    // since this request is no longer pending.
                    request.lock.open();
                }
            }

            this.pending.notifyAll();
        }
    }

    private static final class PriorityComparator implements Serializable, Comparator {

        @Override
        public final int compare(Object pA, Object pB) {
            NetworkRequest a = (NetworkRequest) pA;
            NetworkRequest b = (NetworkRequest) pB;
            // Ascending by getPriority, so the smaller number runs first; priorities 2 and 5
            // compare as -3.
            return a.getPriority() - b.getPriority();
        }
    }
}
