/*
 * Owns one main-thread Handler and four executors, all created together on the first getInstance.
 * None of them is ever shut down, so the instance and its threads live as long as the process.
 */
package com.quaderia.sdk.internal.utils.concurrent;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton that runs the SDK's work: post runs on the main thread, execute and
 * executeNetworkTask on background pools, executeEventTask on one thread in submission order,
 * and schedule after a delay.
 */
public final class TaskExecutor {

	/**
	 * Created lazily under the class lock in getInstance.
	 */
	private static TaskExecutor instance;

	private final Handler mainHandler;
	private final ExecutorService backgroundPool;
	private final ExecutorService networkPool;
	private final ExecutorService eventThread;
	private final ScheduledExecutorService scheduler;

	private TaskExecutor() {
		// Bound to the main looper, so post works from any thread, including threads without a
		// looper of their own.
		this.mainHandler = new Handler(Looper.getMainLooper());
		// A cached pool starts a thread for each concurrent task and reuses idle ones, so bursts
		// of execute or network calls do not wait behind each other.
		this.backgroundPool = Executors.newCachedThreadPool();
		this.networkPool = Executors.newCachedThreadPool();
		// A single thread with a FIFO queue; a task that throws does not stop later ones, because
		// the executor replaces the thread.
		this.eventThread = Executors.newSingleThreadExecutor();
		this.scheduler = Executors.newSingleThreadScheduledExecutor();
	}

	/**
	 * Synchronized, so two threads calling at the same moment cannot build two instances with two
	 * sets of threads.
	 */
	public static synchronized TaskExecutor getInstance() {
		if (instance == null) {
			instance = new TaskExecutor();
		}

		return instance;
	}

	/**
	 * Runs the task on the main (UI) thread.
	 */
	public final void post(Runnable task) {
		this.mainHandler.post(task);
	}

	/**
	 * Runs the task on the background pool.
	 */
	public final void execute(Runnable task) {
		this.backgroundPool.execute(task);
	}

	/**
	 * Runs a network request off the main thread.
	 */
	public final void executeNetworkTask(Runnable task) {
		this.networkPool.execute(task);
	}

	/**
	 * Runs the task on the single event thread, so event tasks run one at a time in order.
	 */
	public final void executeEventTask(Runnable task) {
		this.eventThread.execute(task);
	}

	/**
	 * Runs the task once after delayMs milliseconds.
	 */
	public final ScheduledFuture<?> schedule(Runnable task, long delayMs) {
		// All scheduled tasks share one thread, so a long-running task delays the others past
		// their due time.
		return this.scheduler.schedule(task, delayMs, TimeUnit.MILLISECONDS);
	}
}
